/*
 * Lists group names using the ranking row layout, with the rank icon, rank number and step count
 * hidden. Each list entry is a JSON object string, parsed on every bind to pull out its name.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

import java.util.List;

import org.json.JSONObject;

public class GroupNameAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<String> groupData;

    public GroupNameAdapter(final List<String> groupData, final Context context) {
        this.groupData = groupData;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return groupData.size();
    }

    @Override
    public Object getItem(final int position) {
        return groupData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {

        final GroupNameViewHolder viewHolder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.listview_style_ranking_total, null);

            viewHolder = new GroupNameViewHolder();

            viewHolder.rankIcon = (ImageView) convertView.findViewById(R.id.iv_ranking_group_icon);
            // These views are hidden with INVISIBLE rather than GONE, so they keep their space and
            // the names line up as in the ranking layout; they are hidden only when the row is
            // inflated, which is enough as long as recycled rows were inflated here too.
            viewHolder.rankIcon.setVisibility(View.INVISIBLE);

            viewHolder.rankNumber = (TextView) convertView.findViewById(R.id.tv_ranking_group_icon_rank);
            viewHolder.rankNumber.setVisibility(View.INVISIBLE);

            viewHolder.groupName = (TextView) convertView.findViewById(R.id.tv_ranking_group_name);
            viewHolder.groupSteps = (TextView) convertView.findViewById(R.id.tv_ranking_group_step);
            viewHolder.groupSteps.setVisibility(View.INVISIBLE);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (GroupNameViewHolder) convertView.getTag();
        }

        // Any parse error is swallowed and the name view is left unchanged, so a recycled row
        // keeps showing the name it had before.
        try {
            // The entry is parsed on each bind; optString gives an empty string when there is no
            // "name" key.
            JSONObject jsonObject = new JSONObject(groupData.get(position));

            String name = jsonObject.optString("name");
            viewHolder.groupName.setText(name);

        } catch (Exception e) {
        }

        return convertView;
    }

    class GroupNameViewHolder {

        ImageView rankIcon;
        TextView rankNumber;
        TextView groupName;
        TextView groupSteps;

    }
}
