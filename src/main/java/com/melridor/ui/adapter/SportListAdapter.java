/*
 * Shows activity records as list rows with a type icon, a title, a duration, a distance with its
 * unit and a start time with the record's date suffix removed. The metric or imperial choice is
 * read from the settings once, in the constructor. An adapter built before the unit setting
 * changes keeps formatting with the old unit. As in the other adapters, rows are recycled through
 * a ViewHolder stored in the view's tag.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.contract.ContractHelper;
import com.melridor.account.ActivityModel;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;

import java.util.List;

public class SportListAdapter extends BaseAdapter {

    private final List<ActivityModel> records;
    private final Context mContext;
    /**
     * The default of true is always overwritten in the constructor; any unit setting other than
     * "metric", in any case, makes it false.
     */
    private boolean useMetric = true;

    public SportListAdapter(List<ActivityModel> items, Context context) {
        this.records = items;
        mContext = context;

        useMetric = ContractHelper.getInstance(mContext).getSettings().getUnit().equalsIgnoreCase("metric");
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // The row is inflated with no parent, so the list view attaches it itself.
            convertView = View.inflate(mContext, R.layout.listview_style_sport, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.type_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
            holder.distanceUnitView = (TextView) convertView.findViewById(R.id.distance_unit);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.start_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Icon
        int iconId = mContext.getResources().getIdentifier("health_ic_" + records.get(position).getType(), "drawable", mContext.getPackageName());
        // getIdentifier returns 0 when no drawable named "health_ic_" plus the type exists, e.g.
        // type 42 without health_ic_42, and the row then uses health_ic_10.
        if (iconId == 0) {
            iconId = R.drawable.health_ic_10;
        }
        holder.iconView.setImageResource(iconId);

        //Type name
        holder.name.setText(records.get(position).getTitle());

        //Duration
        holder.timeView.setText(ErrorMessages.formatDuration(records.get(position).getRecord().getDuration(), true));

        //Distance
        holder.distanceView.setText(ContractHelper.formatDistance(mContext, records.get(position).getRecord().getDistance(), useMetric, records.get(position).getType(), false));
        // The unit label uses the same useMetric flag and activity type as the distance above, so
        // the number and its unit always agree.
        holder.distanceUnitView.setText(ContractHelper.formatUnit(useMetric, records.get(position).getType()));

        //Start Time
        holder.startTimeView.setText(records.get(position).getStartTime().replace(records.get(position).getDateSuffix(), ""));

        return convertView;
    }

    /**
     * Holds the six child views of one sport row, set once when the row is inflated.
     */
    class ViewHolder {

        ImageView iconView;
        TextView name;
        TextView timeView;
        TextView distanceView;
        TextView distanceUnitView;
        TextView startTimeView;
    }
}
