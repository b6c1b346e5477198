/*
 * Lists drug names, each row with a button that deletes that drug. A tap removes the entry through
 * DataSyncManager.removeConfig and from the caller's list, which this adapter holds by reference
 * and changes in place, then refreshes the list.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.fit.ncsist.R;

import java.util.List;

public class DrugListAdapter extends BaseAdapter {

    Context context;
    List<String> drugNames;

    public DrugListAdapter(List<String> drugs, Context context) {

        super();
        this.drugNames = drugs;
        this.context = context;

    }

    @Override
    public int getCount() {
        return drugNames.size();

    }

    @Override
    public Object getItem(int position) {
        return drugNames.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrugViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listview_style_drug_list, null);
            holder = new DrugViewHolder();
            holder.drugName = (TextView) convertView.findViewById(R.id.tv_drug_name);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.img_add);
            convertView.setTag(holder);

        } else {
            holder = (DrugViewHolder) convertView.getTag();
        }

        holder.drugName.setText(drugNames.get(position));
        // A new listener carrying the current position replaces any earlier one on a recycled row,
        // so the button acts on the row it now shows.
        holder.deleteButton.setOnClickListener(new DrugDeleteListener(position));

        return convertView;
    }


    static class DrugViewHolder {

        TextView drugName;
        ImageView deleteButton;

    }

    class DrugDeleteListener implements View.OnClickListener {

        private int pos;

        public DrugDeleteListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {

            // The name is read from the list before the removal below; reversing these steps would
            // pass removeConfig the name of the following entry, or throw when the last entry was
            // removed.
            DataSyncManager dataSyncManager = new DataSyncManager();
            dataSyncManager.removeConfig(context, drugNames.get(pos));

            drugNames.remove(pos);
            // Positions shift after the removal, so the refresh rebinds the rows and gives each
            // button a listener with its new index.
            notifyDataSetChanged();
        }
    }
}
