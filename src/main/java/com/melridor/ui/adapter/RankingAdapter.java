/*
 * Binds a list of ranking entries, each stored as a JSON string, to rows that show the name, the
 * step count and the rank. getView parses the entry again on every bind. It then fills a recycled
 * row through a ViewHolder kept in the row's tag. Ranks 1 to 3 show a medal drawable; every other
 * rank shows its number as text in place of the icon.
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

public class RankingAdapter extends BaseAdapter {

    /**
     * Each entry is a JSON object string read for the keys "name", "rank" and "steps"; it is never
     * cached as a parsed object.
     */
    private final List<String> items;
    private final Context mContext;

    public RankingAdapter(List<String> items, Context context) {
        this.items = items;
        mContext = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it identifies an entry only while the list order stays
        // the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a newly inflated row looks up its child views; a recycled row reuses the holder
        // stored by setTag, so every row passed back here must come from this layout.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.listview_style_ranking_total, null);
            holder = new ViewHolder();
            holder.rankIcon = (ImageView) convertView.findViewById(R.id.iv_ranking_group_icon);
            holder.rankView = (TextView) convertView.findViewById(R.id.tv_ranking_group_icon_rank);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_ranking_group_name);
            holder.stepsView = (TextView) convertView.findViewById(R.id.tv_ranking_group_step);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // optString and optInt return "" and 0 for missing keys, so an entry with no "rank"
            // falls to the default branch and shows "0".
            JSONObject item = new JSONObject(items.get(position));
            String name = item.optString("name");
            int rank = item.optInt("rank");

            holder.nameView.setText(name);
            holder.stepsView.setText(mContext.getString(R.string.String_Ranking_Steps, item.optInt("steps")));

            // Both visibilities are reset before the switch because a recycled row may still show
            // another rank's state, e.g. a row that showed "5" as text, reused for rank 1, must
            // show the icon and hide the text.
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.rankView.setVisibility(View.INVISIBLE);
            switch (rank) {
                case 1:
                    holder.rankIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rank_1));
                    break;
                case 2:
                    holder.rankIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rank_2));
                    break;
                case 3:
                    holder.rankIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rank_3));
                    break;
                default:
                    holder.rankIcon.setVisibility(View.INVISIBLE);
                    holder.rankView.setVisibility(View.VISIBLE);
                    holder.rankView.setText(String.format("%d", rank));
                    break;
            }
        } catch (Exception e) {
        }

        return convertView;
    }

    /**
     * Caches the four child views of one row so getView skips findViewById on reuse.
     */
    class ViewHolder {

        ImageView rankIcon;
        TextView rankView;
        TextView nameView;
        TextView stepsView;
    }
}
