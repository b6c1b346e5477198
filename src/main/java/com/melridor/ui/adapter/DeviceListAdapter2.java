/*
 * Shows a list of DeviceItem entries, each row inflated from device_list_item_style with an image,
 * name, type and remark. The caller's list is held by reference, so changes to it show up only
 * after the caller notifies the adapter, and rows are recycled through a holder stored in the
 * view's tag.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.model.DeviceItem;

import java.util.List;

public class DeviceListAdapter2 extends BaseAdapter {

    private Context context;
    private List<DeviceItem> items;

    public DeviceListAdapter2(Context context, List<DeviceItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // items must be non-null; an empty list yields no rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeviceViewHolder holder;

        if (convertView == null) {
            // On first use of a row, inflate once, look up the four views and store them on the
            // row's tag so that recycled rows skip findViewById.
            convertView = View.inflate(context, R.layout.device_list_item_style, null);
            holder = new DeviceViewHolder();
            holder.deviceImage = (ImageView) convertView.findViewById(R.id.device_img);
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceType = (TextView) convertView.findViewById(R.id.device_type);
            holder.deviceRemark = (TextView) convertView.findViewById(R.id.device_remark);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        // All four views are set on every bind, overwriting whatever a recycled row showed before.
        holder.deviceImage.setImageResource(items.get(position).getDeviceImage());
        holder.deviceName.setText(items.get(position).getDeviceName());
        holder.deviceType.setText(items.get(position).getDeviceType());
        holder.deviceRemark.setText(items.get(position).getDeviceRemark());

        return convertView;
    }

    private static class DeviceViewHolder {
        ImageView deviceImage;
        TextView deviceName;
        TextView deviceType;
        TextView deviceRemark;
    }

}
