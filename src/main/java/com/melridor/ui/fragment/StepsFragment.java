/*
 * Shows one day's steps, goal progress, distance and calories, split between two device groups,
 * with an hourly bar chart. loadStepsFromDatabase records the date and reads sample records to
 * pick up the step goal. loadStepRecords then reads that day's step records, may share them, and
 * hands them to bindStepRecords on the UI thread. On the first pass bindStepRecords starts
 * loadStepsFromCloud, which fetches step and sample records from the Cloud source and may reread
 * the database with loadCloud false. stepGoal, noRecords, selectedDate and the views bound in
 * onActivityCreated are shared by these callbacks, so binding must happen before any load.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.account.DeviceInfo2;
import com.melridor.account.SampleRecord;
import com.melridor.account.StepRecord2;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.TrendChartActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;
import com.melridor.ui.view.RoundView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the detail toggle and the trend-chart button registered in
 * onActivityCreated.
 */
public class StepsFragment extends Fragment implements View.OnClickListener {

    // UI views
    private RoundView roundView;

    /**
     * Step summary panel; onClick swaps it with the bar chart.
     */
    private RelativeLayout stepLayout;

    private ImageView stepDetailButton;

    private TextView stepsView, goalView, distanceView, caloriesView;
    private TextView distanceTipView, caloriesTipView;
    private TextView device1View, device2View;

    private BarChart mChart;

    /**
     * Local device info, read once in onActivityCreated. Only its unit is used, so a unit change
     * takes effect when that callback next runs.
     */
    private DeviceInfo2 userSettings;

    /**
     * Date of the last requested load, set before any data arrives. The trend-chart button sends
     * it, so a load must have run before that button is pressed.
     */
    private Date selectedDate;

    // Data manager
    private final DataRepository dataManager = new DataRepository();

    // Flag to check if database has records
    private boolean noRecords = true;
    /**
     * Goal behind every percentage. It stays 10000 until a sample record supplies one, and a later
     * read that returns no records leaves the last goal in place.
     */
    private int stepGoal = 10000;

    // Flag to load data when fragment created
    private boolean refreshOnCreate = false;

    // Flag to check whether data download
    private boolean dataLoaded = false;

    // Flag to check data unit
    private boolean isMetric = true;

    // Public methods. 
    public void setRefreshOnCreate(boolean refreshOnCreate) {
        // The flag is read only in onActivityCreated, so it must be set before that callback to
        // trigger the first load.
        this.refreshOnCreate = refreshOnCreate;
    }

    // Check if all data loaded
    public boolean isDataLoaded() {
        // Set at the end of bindStepRecords, after the first database pass is drawn and before any
        // cloud result.
        return dataLoaded;
    }

    // Reset data loaded to redraw
    public void resetDataLoaded() {
        this.dataLoaded = false;
    }
    // End of methods. 

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_steps, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            getView().setTag("ViewPager");

            // Set the main activity's click listener on the root view. 
            getView().setOnClickListener(((MainActivity) getActivity()).pageClickListener);

            // Set OnClickListeners. 
            getView().findViewById(R.id.img_step_detail).setOnClickListener(this);
            getView().findViewById(R.id.img_trend_chart).setOnClickListener(this);

            // Set views. 
            roundView = (RoundView) getView().findViewById(R.id.round_view);
            // Shows an empty ring until the first bindStepRecords call fills it.
            roundView.setProgress(0, 0);

            mChart = (BarChart)getView().findViewById(R.id.bar_chart);

            stepLayout = (RelativeLayout) getView().findViewById(R.id.step_layout);

            stepDetailButton = (ImageView) getView().findViewById(R.id.img_step_detail);

            stepsView = (TextView) getView().findViewById(R.id.steps);
            goalView = (TextView) getView().findViewById(R.id.goals);
            distanceView = (TextView) getView().findViewById(R.id.distance);
            caloriesView = (TextView) getView().findViewById(R.id.calories);

            distanceTipView = (TextView) getView().findViewById(R.id.distance_tip);
            caloriesTipView = (TextView) getView().findViewById(R.id.calories_tip);

            device1View = (TextView) getView().findViewById(R.id.dev1);
            device2View = (TextView) getView().findViewById(R.id.dev2);

            userSettings = dataManager.getLocalDeviceInfo2(getActivity());

            // Any unit other than "metric" (case ignored) selects imperial for both the unit label
            // and formatStepDistance.
            isMetric = userSettings.getUnit().equalsIgnoreCase("metric");

            // Set distance unit. 
            ((TextView) getView().findViewById(R.id.distance_unit)).setText(
                    isMetric
                            ? getString(R.string.String_Step_Distance_Unit_Metric)
                            : getString(R.string.String_Step_Distance_Unit_Imperial)
            );

            // Start first loading when activity created. 
            if (refreshOnCreate) {
                // Loads today's date without a refresh widget, so no finishRefresh is attempted.
                loadStepsFromDatabase(new Date(), null);
            }
        }
    }

    // Load data from database. 
    public void loadStepsFromDatabase(final Date date, final PullToRefresh pullToRefresh) {

        // Set date. 
        selectedDate = date;

        // load from local db first
        dataManager.getSampleRecords(getContext(), DataRepository.DataSource.Database,
                0, date,
                new DataCallbacks.SyncProgressCallback() {
                    @Override
                    public void onSuccess(List<SampleRecord> values) {
                        // When several sample records come back, the last one's goal wins.
                        for (SampleRecord record : values) {
                            stepGoal = record.getGoal();
                        }

                        loadStepRecords(date, true, pullToRefresh);
                    }

                    @Override
                    public void onError(int errCode, String errMessage) {
                        // A failed sample read is not reported; step records still load with the
                        // current stepGoal.
                        loadStepRecords(date, true, pullToRefresh);
                    }
                }
        );
    }

    /**
     * loadCloud is true on the first pass and false on the reread after the cloud fetch, so this
     * method runs at most twice per loadStepsFromDatabase call.
     */
    private void loadStepRecords(final Date date, final boolean loadCloud, final PullToRefresh pullToRefresh) {

        // load from local db first
        dataManager.getStepRecord2s(getContext(), DataRepository.DataSource.Database,
                0, date,
                new DataCallbacks.StepListener() {
                    @Override
                    public void onSuccess(final List<StepRecord2> records) {
                        if ((null != records) && (records.size() != 0)) {
                            JSONObject sharing = ContractHelper.getSharingSettings(getActivity());
                            // optJSONObject returns null and optString returns "" for missing
                            // keys, so sharing runs only when the "QQSport" entry has a non-empty
                            // access_token and openid. Its result is ignored, and the check
                            // repeats on every successful database read, including the reread.
                            if ((null != sharing) && (null != sharing.optJSONObject("QQSport")) &&
                                    (!sharing.optJSONObject("QQSport").optString("access_token").isEmpty()) &&
                                    (!sharing.optJSONObject("QQSport").optString("openid").isEmpty()))
                            {
                                new DataSyncManager().shareSummaries(getActivity(),
                                        sharing.optJSONObject("QQSport").optString("openid"),
                                        sharing.optJSONObject("QQSport").optString("access_token"),
                                        records,
                                        new CommentListeners.CloudSyncCallback() {
                                            @Override
                                            public void onSuccess() {}

                                            @Override
                                            public void onError(int errCode, String errMessage) {}
                                        });
                            }
                        }

                        if (records != null) {
                            // A null list leaves noRecords unchanged; loadStepsFromCloud reads the
                            // flag to decide whether to reread.
                            noRecords = records.size() == 0;
                        }

                        // If the fragment is detached, nothing is bound, no cloud pass starts and
                        // the refresh widget is left running.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindStepRecords(records, date, loadCloud, pullToRefresh);
                                }
                            });
                        }
                    }

                    // A database error ends the chain. No cloud load follows, and the refresh
                    // animation is finished.
                    @Override
                    public void onError(int errCode, String errMessage) {
                        // Show error message. 
                        ErrorMessages.showError(errCode, errMessage);
                        if (pullToRefresh != null) {
                            pullToRefresh.finishRefresh();
                        }
                    }
                }
        );
    }

    /**
     * Splits the records by device name into the named group and all others, and keeps the record
     * with the most steps in each group. The loop needs a non-null list.
     */
    private void bindStepRecords(List<StepRecord2> records, Date date, boolean loadCloud, PullToRefresh pullToRefresh) {
        StepRecord2 stepRecord1 = new StepRecord2();
        StepRecord2 stepRecord2 = new StepRecord2();

        // Starting at -1 lets a record with 0 steps still be selected, while the device labels
        // below appear only for counts above 0.
        int steps1 = -1;
        int steps2 = -1;

        for (StepRecord2 r : records) {
            int s = r.getSteps();
            String deviceName = r.getDeviceName();

            // 調整抓取 stepCount 最大值的機制 (By Device Name)
            // 若是 by Device Name. GoWatch820i / GoWatch110i / Care
            // 且 stepCount 最大, 以當前 device 顯示資料.
            //
            // 其餘則依 stepCount 數量大小去顯示 steps 內容
            if (deviceName.equals("GoWatch820i") ||
                    deviceName.equals("GoWatchXPRO") ||
                    deviceName.equals("GoWatch110i") ||
                    deviceName.equals("GoWatch110iPlus") ||
                    deviceName.equals("CareWatch") ||
                    deviceName.equals("SpovanPilot") ||
                    deviceName.equals("GoWatchXPRO2")) {

                // The comparison is strict, so on a tie the earlier record is kept. Example:
                // named-group records of 3000 and 5200 steps keep the 5200 one.
                if (s > steps1) {
                    stepRecord1 = r;
                    steps1 = s;
                }
            } else {
                if (s > steps2) {
                    stepRecord2 = r;
                    steps2 = s;
                }
            }
        }

        int percent1 = 0;
        int percent2 = 0;

        // Example: 7500 steps with a goal of 10000 gives 75, and 9999 gives 99 because the cast
        // drops the fraction. A goal of 0 gives Infinity, which the cast turns into
        // Integer.MAX_VALUE, or NaN, cast to 0, when steps are also 0.
        if (steps1 != -1) {
            percent1 = (int) (((double) steps1 / (double) stepGoal) * 100);
        }

        if (steps2 != -1) {
            percent2 = (int) (((double) steps2 / (double) stepGoal) * 100);
        }

        // The shown record is the group with more steps, and a tie picks the second group.
        // Example: 8000 in the named group against 6000 in the other group picks the named-group
        // record. A group with no records is represented by a fresh StepRecord2.
        StepRecord2 finalRecord;

        // 調整抓取 stepCount 最大值的機制
        finalRecord = stepRecord1.getSteps() > stepRecord2.getSteps() ?
                stepRecord1 : stepRecord2;

        // The goal text uses only the chosen record, while the ring below receives both group
        // percentages.
        double percent = (((double) finalRecord.getSteps() / (double) stepGoal) * 100);

        // Argument order is the other group first, then the named group.
        roundView.setProgress(percent2, percent1);
        stepsView.setText(String.valueOf(finalRecord.getSteps()));
        goalView.setText(getString(R.string.String_Toady_Done_Progress, ((int)percent)));
        distanceView.setText(ContractHelper.formatStepDistance(getActivity(), finalRecord.getDistance(), isMetric, false));
        caloriesView.setText(String.valueOf(finalRecord.getCalories()));

        // Show devices. 
        if (steps1 > 0) {
            device1View.setText(ContractHelper.getDeviceDisplayName(getActivity(), stepRecord1.getDeviceName()));
            device1View.setVisibility(View.VISIBLE);
        } else {
            device1View.setVisibility(View.GONE);
        }

        if (steps2 > 0) {
            device2View.setText(ContractHelper.getDeviceDisplayName(getActivity(), stepRecord2.getDeviceName()));
            device2View.setVisibility(View.VISIBLE);
        } else {
            device2View.setVisibility(View.GONE);
        }

        // Set calorie tip. 
        caloriesTipView.setText(getCalorieTip(finalRecord.getCalories()));

        // Set distance tip. 
        distanceTipView.setText(getDistanceTip(finalRecord.getDistance()));

        // The chart receives both groups' hourly lists; a group without records contributes its
        // placeholder's list.
        drawHourlyChart(stepRecord1.getHourlySteps(), stepRecord2.getHourlySteps());

        // Set data loaded flag. 
        dataLoaded = true;

        // Only the first pass continues to the cloud, which prevents the reread from looping.
        if (loadCloud) {
            // load from cloud finally
            loadStepsFromCloud(date, pullToRefresh);
        }
    }

    /**
     * Cloud results are not bound directly; once the sample request returns, the database is
     * reread via loadStepRecords. stepGoal is not reread on that path, so it keeps the value from
     * the first database pass.
     */
    private void loadStepsFromCloud(final Date date, final PullToRefresh pullToRefresh) {
        dataManager.getStepRecord2s(getContext(), DataRepository.DataSource.Cloud,
                1, date,
                new DataCallbacks.StepListener() {
                    @Override
                    public void onSuccess(final List<StepRecord2> records) {
                        dataManager.getSampleRecords(getContext(), DataRepository.DataSource.Cloud,
                                1, date,
                                new DataCallbacks.SyncProgressCallback() {
                                    @Override
                                    public void onSuccess(List<SampleRecord> values) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Rereads only if the first database read found no
                                                    // records or daysBetween reports 0 days from date to
                                                    // now; otherwise the shown data stays.
                                                    if (noRecords || ErrorMessages.daysBetween(date, new Date()) == 0) {
                                                        loadStepRecords(date, false, pullToRefresh);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String errMessage) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Same rule as the success path, so a failed sample
                                                    // request still allows the reread.
                                                    if (noRecords || ErrorMessages.daysBetween(date, new Date()) == 0) {
                                                        loadStepRecords(date, false, pullToRefresh);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                        );

                        // Stop loading animation. 
                        if (pullToRefresh != null) {
                            // finishRefresh runs once the sample request is started, before its
                            // callback, so the animation can stop before the reread redraws.
                            pullToRefresh.finishRefresh();
                        }
                    }

                    // A failed cloud step request keeps the database data on screen and reports
                    // nothing.
                    @Override
                    public void onError(int errCode, String errMessage) {
                        // Stop loading animation. 
                        if (pullToRefresh != null) {
                            pullToRefresh.finishRefresh();
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_step_detail:
                // The icon is chosen from the state before the toggle: a visible summary, about to
                // hide, gets the back icon. The chart is flipped separately, so the two views stay
                // opposite only if the layout starts them opposite.
                stepDetailButton.setImageResource(
                        stepLayout.getVisibility() == View.VISIBLE
                                ? R.drawable.sports_ic_histogram_back
                                : R.drawable.sports_ic_histogram_default
                );

                stepLayout.setVisibility(
                        stepLayout.getVisibility() == View.VISIBLE
                                ? View.GONE
                                : View.VISIBLE
                );

                mChart.setVisibility(mChart.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                break;

            case R.id.img_trend_chart:

                // Uses selectedDate, which is set only by loadStepsFromDatabase.
                startActivity(new Intent(getActivity(), TrendChartActivity.class)
                        .putExtra("source", "step")
                        .putExtra("date", selectedDate.getTime()));

                break;
        }
    }

    private void drawHourlyChart(ArrayList<Integer> values1, ArrayList<Integer> values2) {
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.setDescription("");

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        mChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        mChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        xAxis.setTextColor(Color.WHITE);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(3, true);
        leftAxis.setZeroLineWidth(0f);
        leftAxis.setTextColor(Color.WHITE);

        leftAxis.setAxisMinValue(0f);
        leftAxis.setAxisLineWidth(0f);

        mChart.getLegend().setEnabled(false);

        ArrayList<String> xVals = new ArrayList<>();

        // Label count follows values1 unless that list is empty. The loop is inclusive, so 24
        // hourly values give 25 labels, "0:00" to "24:00".
        int size = values1.size() == 0 ? values2.size() : values1.size();

        for (int i = 0; i <= size; i++) {
            xVals.add(i + ":00");
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<>();

        // Both sets use the list index as x, so the two groups' bars share positions; set1, in
        // yellow, is the named group and set2 is the other.
        for (int i = 0; i < values1.size(); i++) {
            yVals1.add(new BarEntry(values1.get(i), i));
        }

        ArrayList<BarEntry> yVals2 = new ArrayList<>();

        for (int i = 0; i < values2.size(); i++) {
            yVals2.add(new BarEntry(values2.get(i), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(50f);
        set1.setDrawValues(false);
        set1.setColors(new int[]{Color.YELLOW});

        BarDataSet set2 = new BarDataSet(yVals2, "DataSet");
        set2.setBarSpacePercent(50f);
        set2.setDrawValues(false);
        set2.setColors(new int[]{Color.parseColor("#a1ff00")});

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();

        dataSets.add(set1);
        dataSets.add(set2);

        BarData data = new BarData(xVals, dataSets);

        mChart.setData(data);
    }

    /**
     * Integer division truncates. Example: 620 calories gives 4 (620/155), 1400 gives 5
     * (1400/280), 3000 gives 8 (3000/375).
     */
    private String getCalorieTip(int calories) {
        return calories < 1000
                ? getString(R.string.String_Step_Cal_Tips, calories / 155)
                : ((calories < 2500)
                ? getString(R.string.String_Step_Cal_Tips_1, calories / 280)
                : getString(R.string.String_Step_Cal_Tips_2, calories / 375));
    }

    /**
     * Example: 860 gives 10 (860/86), 1500 gives 8 (1500/185), 5000 gives 12 (5000/400), each
     * truncated.
     */
    private String getDistanceTip(int distance) {
        return distance < 1000
                ? getString(R.string.String_Step_Distance_Tips, distance / 86) // 0 ~ 999
                : ((distance < 2000)
                ? getString(R.string.String_Step_Distance_Tips_1, distance / 185)
                : getString(R.string.String_Step_Distance_Tips_2, distance / 400));
    }
}
