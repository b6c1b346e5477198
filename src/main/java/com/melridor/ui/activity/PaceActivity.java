/*
 * Lists the pace splits of one stored activity, one row per split with its distance and its time
 * per unit. The activity is loaded from DataRepository by the ActivityID extra. The unit setting
 * picks kilometre or mile splits and the unit label shown in each row. For activity type 4 with a
 * SubType extra other than 4, the Lap extra picks one lap's splits; otherwise the whole activity's
 * splits are used.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.account.ActivityModel;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.model.LapSplit;
import com.melridor.fit.ncsist.R;

import java.util.ArrayList;

public class PaceActivity extends BaseTitleActivity {

    /**
     * Splits the adapter reads; set once in onCreate before the adapter is attached.
     */
    private ArrayList<LapSplit> paces;
    /**
     * Unit label string appended to both columns of every row.
     */
    private int unitResId = 0;

    private String lap;
    private String subType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_pace);

        lap = getIntent().getStringExtra("Lap");
        subType = getIntent().getStringExtra("SubType");

        // 0 is used when the extra is absent.
        int activityId = getIntent().getIntExtra("ActivityID", 0);
        DataRepository repository = new DataRepository();
        ActivityModel activityModel = repository.loadActivity(PaceActivity.this, activityId);

        // Any unit other than metric, ignoring case, is treated as imperial.
        boolean isMetric = ContractHelper.getInstance(this).getSettings().getUnit().equalsIgnoreCase("metric");
        // For example, type 4 with SubType 1 and Lap set to Lap2 shows the third lap's splits,
        // while SubType 4 shows the whole activity's splits.
        if (activityModel.getType() == 4 &&
                !subType.equalsIgnoreCase(String.valueOf(4))) {
            // Lap0 to Lap4 map to laps 0 to 4; any other Lap value uses the whole activity's
            // splits.
            switch (lap) {
                case "Lap0":
                    paces = isMetric ?
                            activityModel.getLaps().get(0).getLapPace().getKmSplits() :
                            activityModel.getLaps().get(0).getLapPace().getMileSplits();
                    break;

                case "Lap1":
                    paces = isMetric ?
                            activityModel.getLaps().get(1).getLapPace().getKmSplits() :
                            activityModel.getLaps().get(1).getLapPace().getMileSplits();
                    break;

                case "Lap2":
                    paces = isMetric ?
                            activityModel.getLaps().get(2).getLapPace().getKmSplits() :
                            activityModel.getLaps().get(2).getLapPace().getMileSplits();
                    break;

                case "Lap3":
                    paces = isMetric ?
                            activityModel.getLaps().get(3).getLapPace().getKmSplits() :
                            activityModel.getLaps().get(3).getLapPace().getMileSplits();
                    break;

                case "Lap4":
                    paces = isMetric ?
                            activityModel.getLaps().get(4).getLapPace().getKmSplits() :
                            activityModel.getLaps().get(4).getLapPace().getMileSplits();
                    break;
                default:
                    paces = isMetric ?
                            activityModel.getPace().getKmSplits() :
                            activityModel.getPace().getMileSplits();
                    break;
            }
        }
        else {
            paces = isMetric ?
                    activityModel.getPace().getKmSplits() :
                    activityModel.getPace().getMileSplits();
        }

        unitResId = isMetric ? R.string.unit_km : R.string.unit_mi;

        // With no splits, the pace header shows the no-data text and the list stays empty.
        if (paces.isEmpty()) {
            ((TextView) findViewById(R.id.pace)).setText(R.string.String_No_Data);
        }
        setTitle(activityModel.getTitle());

        ListView listView = (ListView) findViewById(R.id.lv_activitypace);
        listView.setAdapter(new PaceAdapter(this));
    }

    /**
     * Serves paces by position, with the position as the item id.
     */
    private class PaceAdapter extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater inflater;

        public PaceAdapter(Context context) {
            this.mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return paces.size();
        }

        @Override
        public Object getItem(int position) {
            return paces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PaceActivity.PaceAdapter.ViewHolder holder;
            if (convertView == null) {
                // Inflated against a throwaway ListView so the layout parameters suit a list item,
                // without attaching the view to it.
                convertView = inflater.inflate(R.layout.listview_activity_pace, new ListView(mContext), false);

                holder = new PaceAdapter.ViewHolder();
                holder.distanceView = (TextView) convertView.findViewById(R.id.tv_activitypace_distance);
                holder.durationView = (TextView) convertView.findViewById(R.id.tv_activitypace_duration);

                convertView.setTag(holder);
            }
            else {
                holder = (PaceAdapter.ViewHolder) convertView.getTag();
            }

            // Each split's values are read as distance at index 0 and time at index 1. For
            // example, values "1" and "5:30" in metric show as "1 km" and "5:30 /km".
            holder.distanceView.setText(paces.get(position).getValues().get(0) + " " + getString(unitResId));
            holder.durationView.setText(paces.get(position).getValues().get(1) + " /" + getString(unitResId));

            return convertView;
        }

        private class ViewHolder {
            TextView distanceView;
            TextView durationView;
        }
    }

    /**
     * Click handler taking a View; it does the same as the back button.
     */
    public void onBackClicked(View view) {
        onBackPressed();
    }

}
