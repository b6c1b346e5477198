/*
 * Shows a group ranking in which each entry is a JSON object string carrying a name, a rank and a
 * step count, parsed on every bind. Ranks 1 to 3 get their own drawable, while any other rank is
 * shown as a number in place of the icon.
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

public class RankingGroupAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Each string is a JSON object; only the "name", "rank" and "steps" keys are read.
     */
    private final List<String> rankingData;

    public RankingGroupAdapter(final List<String> rankingData, final Context context) {
        this.rankingData = rankingData;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return rankingData.size();
    }

    @Override
    public Object getItem(final int position) {
        return rankingData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {

        final RankingViewHolder viewHolder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.listview_style_ranking_total, null);

            viewHolder = new RankingViewHolder();

            viewHolder.rankIcon = (ImageView) convertView.findViewById(R.id.iv_ranking_group_icon);
            viewHolder.rankNumber = (TextView) convertView.findViewById(R.id.tv_ranking_group_icon_rank);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.tv_ranking_group_name);
            viewHolder.groupSteps = (TextView) convertView.findViewById(R.id.tv_ranking_group_step);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (RankingViewHolder) convertView.getTag();
        }

        // A parse failure is swallowed and the row keeps what it showed before, which for a
        // recycled row is another group's data.
        try {
            JSONObject jsonObject = new JSONObject(rankingData.get(position));

            String name = jsonObject.optString("name");
            // optInt returns 0 when "rank" is absent or not numeric, which falls to the default
            // case below and shows "0".
            int rank = jsonObject.optInt("rank");
            viewHolder.groupName.setText(name);
            // The steps value is passed as the format argument of String_Ranking_Steps; a missing
            // key gives 0.
            viewHolder.groupSteps.setText(mContext.getString(R.string.String_Ranking_Steps, jsonObject.optInt("steps")));

            // Visibility is reset before the switch because a recycled row may have been left with
            // the number showing and the icon hidden.
            viewHolder.rankIcon.setVisibility(View.VISIBLE);
            viewHolder.rankNumber.setVisibility(View.INVISIBLE);

            switch (rank) {
                case 1:
                    viewHolder.rankIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rank_1));
                    break;

                case 2:
                    viewHolder.rankIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rank_2));
                    break;

                case 3:
                    viewHolder.rankIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rank_3));
                    break;

                // Example: rank 7 hides the icon, shows the number view and sets it to "7"; the
                // hidden icon still keeps its space.
                default:
                    viewHolder.rankIcon.setVisibility(View.INVISIBLE);
                    viewHolder.rankNumber.setVisibility(View.VISIBLE);
                    viewHolder.rankNumber.setText(String.format("%d", rank));
                    break;
            }

        } catch (Exception e) {
        }

        return convertView;
    }

    class RankingViewHolder {

        ImageView rankIcon;
        TextView rankNumber;
        TextView groupName;
        TextView groupSteps;

    }
}
