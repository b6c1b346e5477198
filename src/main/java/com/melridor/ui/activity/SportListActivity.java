package com.melridor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melridor.account.ActivityModel;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.SportListAdapter;
import com.melridor.ui.util.ErrorMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's workouts (SportFragment's "all activities"): the stored ones at once, then the list
 * synced from the cloud. A tap offers the workout's screens: pace, photos, comments, analysis.
 */
public class SportListActivity extends BaseTitleActivity implements AdapterView.OnItemClickListener {

    private final ArrayList<ActivityModel> activities = new ArrayList<>();
    private SportListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_list);
        setTitle(getString(R.string.health_all_sport));

        adapter = new SportListAdapter(activities, this);
        ListView listView = (ListView) findViewById(R.id.lv_sport_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        DataRepository repository = new DataRepository();
        repository.getActivities(this, false, DataRepository.DataSource.Database, listener);
        repository.syncActivities(this, listener);
    }

    private final DataCallbacks.ActivityListCallback listener = new DataCallbacks.ActivityListCallback() {
        @Override
        public void onSuccess(final List<ActivityModel> models) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activities.clear();
                    activities.addAll(models);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onError(int code, String message) {
            ErrorMessages.showError(code, message);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ActivityModel workout = activities.get(position);
        final int activityId = workout.getActivityId();
        final String subType = String.valueOf(workout.getDataFormat());
        final Class<?>[] screens = {PaceActivity.class, PhotoActivity.class, PingLunActivity.class, ProfessionalAnalysisActivity.class};
        // A lap workout (type 4, SubType - its data format - other than "4") also lists its laps after the four screens,
        // at most the five (Lap0-Lap4) that PaceActivity shows.
        int laps = workout.getType() == 4 && !subType.equals("4") ? Math.min(5, workout.getLaps().size()) : 0;
        String[] names = Arrays.copyOf(new String[]{getString(R.string.social_sport_pace), getString(R.string.social_sport_photos),
                getString(R.string.social_sport_comments), getString(R.string.String_Activity_MyActivity_Overview_Analysis)}, screens.length + laps);
        for (int i = 0; i < laps; i++) {
            names[screens.length + i] = getString(R.string.social_sport_lap, i + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle(workout.getTitle())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // PaceActivity reads Lap and SubType for lap workouts (type 4); "" shows the whole workout,
                        // and a lap entry shows that lap ("Lap0" on) with the workout's SubType.
                        boolean lap = which >= screens.length;
                        startActivity(new Intent(SportListActivity.this, lap ? PaceActivity.class : screens[which])
                                .putExtra("ActivityID", activityId).putExtra("Lap", lap ? "Lap" + (which - screens.length) : "")
                                .putExtra("SubType", lap ? subType : ""));
                    }
                })
                .show();
    }
}
