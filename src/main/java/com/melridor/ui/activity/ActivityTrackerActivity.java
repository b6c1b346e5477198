/*
 * Times a workout and adds up its GPS distance while recording, then uploads it and closes the
 * screen. startMillis is the shared recording flag. onClick starts when it is zero and stops
 * otherwise; start sets it and subscribes to location fixes and the one-second tick, and stop
 * reads it to build the record before clearing it. The tick and each location fix both call
 * showProgress, which redraws the time and distance from startMillis, distance and type. onDestroy
 * removes the location listener and the tick, so neither runs after the screen closes.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.account.ActivityModel;
import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.common.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Records a workout (SportFragment's start button): the picked type (run, cycle, swim), start and
 * stop, the elapsed time and the distance from location updates. Stop uploads it as an
 * ActivityModel (DataSyncManager.uploadActivities), after which the workout list shows it.
 */
public class ActivityTrackerActivity extends BaseTitleActivity implements View.OnClickListener, LocationListener {

    /**
     * Built with the looper of the thread that creates the activity, the main thread, so the
     * tick's redraws touch the views there.
     */
    private final Handler handler = new Handler();
    private LocationManager locationManager;
    /**
     * Previous fix. It is null until the first fix of a recording, so that first fix adds no
     * distance.
     */
    private Location lastLocation;
    private double distance;         // metres
    /**
     * Also the recording flag read by onClick, showProgress and stop.
     */
    private long startMillis;        // 0 while not recording
    private int type = 1;            // 1 run, 2 cycle, 3 swim
    /**
     * Passed to formatDistance as the unit choice.
     */
    private boolean metric;

    private RadioGroup typeGroup;
    private TextView timeView;
    private TextView distanceView;
    private Button startButton;

    /**
     * Redraws and then reposts itself every second; only removeCallbacks in stop or onDestroy ends
     * the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_tracker);
        setTitle(getString(R.string.social_tracker_title));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        DeviceInfo2 settings = ContractHelper.getInstance(this).getSettings();
        // No stored settings counts as metric; any unit other than "metric" (case ignored) makes
        // this false.
        metric = settings == null || settings.getUnit().equalsIgnoreCase("metric");

        typeGroup = (RadioGroup) findViewById(R.id.rg_tracker_type);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than cycle or swim maps to 1 (run), including -1 when the
                // group is cleared. The redraw lets formatDistance use the new type.
                type = checkedId == R.id.rb_tracker_cycle ? 2 : checkedId == R.id.rb_tracker_swim ? 3 : 1;
                showProgress();
            }
        });
        timeView = (TextView) findViewById(R.id.tv_tracker_time);
        distanceView = (TextView) findViewById(R.id.tv_tracker_distance);
        startButton = (Button) findViewById(R.id.btn_tracker_start);
        startButton.setOnClickListener(this);
        // Before any recording this shows zero time and zero distance.
        showProgress();
    }

    @Override
    public void onClick(View view) {
        // Zero means idle, so the same button both starts and stops.
        if (startMillis == 0) {
            start();
        } else {
            stop();
        }
    }

    private void start() {
        // Without the permission it is asked for; the user taps start again once it is granted.
        if (!ContractHelper.checkPermission(AppState.PermissionType.location, this)) {
            return;
        }
        // Reset before subscribing so the last recording's distance and fix cannot carry over.
        startMillis = System.currentTimeMillis();
        distance = 0;
        lastLocation = null;
        // GPS fixes come at most about once a second with no minimum move, and each reaches
        // onLocationChanged on this thread's looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // Locks the type choice for the rest of the recording and relabels the button as stop.
        setRecording(true);
        handler.post(tick);
    }

    private void stop() {
        // Whole seconds, truncated: 95.8 s elapsed gives 95.
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        ActivityModel model = new ActivityModel();
        model.setType(type);
        // Same mapping as type: 2 is cycle, 3 is swim, anything else is run.
        model.setTitle(getString(type == 2 ? R.string.health_cycle : type == 3 ? R.string.health_swim : R.string.health_run));
        // Local start time with a fixed US locale, so the digits stay ASCII whatever the device
        // language.
        model.setStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(startMillis)));
        model.getRecord().setDuration(seconds);
        model.getRecord().setDistance(distance);
        ArrayList<ActivityModel> models = new ArrayList<>();
        models.add(model);

        // The record is built first, because clearing startMillis below loses the start time.
        locationManager.removeUpdates(this);
        handler.removeCallbacks(tick);
        startMillis = 0;
        setRecording(false);

        LoadingDialog.show(this, false);
        // One-item list. onComplete ignores result, so any completion shows the saved toast and
        // closes; onError keeps the screen open and shows the error.
        new DataSyncManager().uploadActivities(this, DataSyncManager.SyncTarget.Cloud, models, new DataCallbacks() {
            @Override
            public void onComplete(int result, JSONArray response) {
                LoadingDialog.hide();
                // runOnUiThread runs the block at once if already on the UI thread, and otherwise
                // posts it there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityTrackerActivity.this, R.string.social_tracker_saved, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.hide();
                ErrorMessages.showError(code, message);
            }

            // Per-item and progress events are not used for this single upload.
            @Override
            public void onItemUploaded() {
            }

            @Override
            public void onItemFailed() {
            }

            @Override
            public void onProgress(int current, int total) {
            }
        });
    }

    private void setRecording(boolean recording) {
        // Disables each child of the group, that is each type button, rather than the group
        // itself.
        for (int i = 0; i < typeGroup.getChildCount(); i++) {
            typeGroup.getChildAt(i).setEnabled(!recording);
        }
        startButton.setText(recording ? R.string.social_tracker_stop : R.string.health_start_sport);
    }

    private void showProgress() {
        // Idle shows 0 seconds.
        long seconds = startMillis == 0 ? 0 : (System.currentTimeMillis() - startMillis) / 1000;
        timeView.setText(ErrorMessages.formatDuration(seconds, true));
        distanceView.setText(ContractHelper.formatDistance(this, distance, metric, type, true));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Sums straight-line steps between consecutive fixes: steps of 10 m and then 15 m add 25
        // to distance.
        if (lastLocation != null) {
            distance += lastLocation.distanceTo(location);
        }
        lastLocation = location;
        showProgress();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onDestroy() {
        // Leaving mid-recording without stop uploads nothing; the listener and the tick are still
        // removed here.
        super.onDestroy();
        locationManager.removeUpdates(this);
        handler.removeCallbacks(tick);
    }
}
