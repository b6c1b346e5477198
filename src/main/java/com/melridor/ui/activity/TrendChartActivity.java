/*
 * Shows one of three trend charts, chosen by the "source" extra: a seven-day step bar chart, a
 * sleep view, or a weight line chart whose span is set by the range buttons. onCreate sets the
 * mode and the shared fields selectedTime, metricUnits and heightMeters, then calls refreshChart
 * on a worker thread. refreshChart turns selectedTime into a time window and calls the matching
 * load method. Each load first reads the local database and draws the result on the UI thread,
 * then, on finishing or on error, repeats once with the cloud as source, so a refresh draws at
 * most twice. The loading dialog is shown at the start of each pass and hidden at its end.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.ContractHelper;
import com.melridor.data.model.DailySleepRecord;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.LoadingDialog;
import com.melridor.ui.view.TrendSleepView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrendChartActivity extends Activity {
    /**
     * Chart mode; none hides no view and loads nothing, and refreshChart does nothing for it.
     */
    private enum TrendType { none, step, sleep, weight }

    private final Long dayMillis = 24*60*60*1000L;  // 一日為 24小時 * 60分鐘 * 60秒 * 1000毫秒

    /**
     * Months to reach back for the weight window, set to 1, 3, 6 or 12 by the range handlers; only
     * getRangeStartTime reads it, so the range buttons do not change the step or sleep windows.
     */
    private int rangeMonths = 1;
    private TrendType trendType = TrendType.none;
    /**
     * Reference instant in epoch milliseconds; every window in refreshChart is derived from it.
     */
    private long selectedTime = 0;
    /**
     * Height in meters, from the stored height divided by 100 in onCreate, e.g. 175 gives 1.75;
     * used only for the BMI text.
     */
    private float heightMeters = 1.8f;
    /**
     * False unless the stored unit equals "metric"; when false, weights are turned into pounds on
     * load and the BMI text turns them back.
     */
    private boolean metricUnits = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After inflating, the select-value text is set to two line breaks, giving the same three
        // lines (date, item name, value) that the selection listeners later fill in.
        setContentView(R.layout.activity_trend_chart);
        ((TextView) findViewById(R.id.trend_chart_tv_select_value)).setText("\n\n");

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each case below hides the views the other modes use; any other source leaves trendType
        // at none.
        String source = getIntent().getStringExtra("source");
        // The passed date, or now when no date is passed. The weeks hold this day; the weight range
        // is computed from one day after it.
        selectedTime = getIntent().getLongExtra("date", (new Date()).getTime());
        // Unit and height both come from the locally stored device info.
        metricUnits = new DataRepository().getLocalDeviceInfo2(this).getUnit().equals("metric");
        heightMeters = new DataRepository().getLocalDeviceInfo2(this).getHeight()/100.0f;

        switch (source) {
            case "step":
                ((TextView) findViewById(R.id.title)).setText(R.string.Trend_Step);
                // Steps and sleep use a fixed week, so the range selector is hidden.
                findViewById(R.id.rl_trend_chart_select_range).setVisibility(View.INVISIBLE);
                findViewById(R.id.trend_chart_sleep).setVisibility(View.INVISIBLE);
                findViewById(R.id.trend_chart_Line).setVisibility(View.INVISIBLE);
                trendType = TrendType.step;
                break;
            case "sleep":
                ((TextView) findViewById(R.id.title)).setText(R.string.Trend_Sleep);
                findViewById(R.id.rl_trend_chart_select_range).setVisibility(View.INVISIBLE);
                findViewById(R.id.trend_chart_Bar).setVisibility(View.INVISIBLE);
                findViewById(R.id.trend_chart_Line).setVisibility(View.INVISIBLE);
                trendType = TrendType.sleep;
                break;
            case "weight":
                ((TextView) findViewById(R.id.title)).setText(R.string.Trend_Weight);
                // Weight hides the total line; showWeight hides it again on every draw.
                findViewById(R.id.trend_chart_Bar).setVisibility(View.INVISIBLE);
                findViewById(R.id.trend_chart_sleep).setVisibility(View.INVISIBLE);
                findViewById(R.id.trend_chart_tv_total_result).setVisibility(View.INVISIBLE);
                trendType = TrendType.weight;
                break;
            default:
                trendType = TrendType.none;
                break;
        }

        // The first refresh starts on a new thread; the show methods post their view work back to
        // the UI thread with runOnUiThread.
        if (trendType != TrendType.none) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshChart(false);
                }
            }).start();
        }
    }

    /**
     * Each range handler paints its own label white with its marker visible, greys the other
     * three, stores its month count and refreshes starting from the database. This one sets one
     * month.
     */
    public void onRange1mClicked(View view) {
        ((TextView) findViewById(R.id.tv_trend_chart_range_1m)).setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.img_trend_chart_range_1m).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_3m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_3m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_6m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_6m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_12m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_12m).setVisibility(View.INVISIBLE);

        rangeMonths = 1;
        refreshChart(false);
    }

    /**
     * Three-month span; same steps as onRange1mClicked.
     */
    public void onRange3mClicked(View view) {
        ((TextView) findViewById(R.id.tv_trend_chart_range_1m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_1m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_3m)).setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.img_trend_chart_range_3m).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_6m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_6m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_12m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_12m).setVisibility(View.INVISIBLE);

        rangeMonths = 3;
        refreshChart(false);
    }

    /**
     * Six-month span; same steps as onRange1mClicked.
     */
    public void onRange6mClicked(View view) {
        ((TextView) findViewById(R.id.tv_trend_chart_range_1m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_1m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_3m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_3m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_6m)).setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.img_trend_chart_range_6m).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_12m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_12m).setVisibility(View.INVISIBLE);

        rangeMonths = 6;
        refreshChart(false);
    }

    /**
     * Bound to the 12m views; sets a twelve-month span.
     */
    public void onRangeAllClicked(View view) {
        ((TextView) findViewById(R.id.tv_trend_chart_range_1m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_1m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_3m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_3m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_6m)).setTextColor(Color.parseColor("#717171"));
        findViewById(R.id.img_trend_chart_range_6m).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_trend_chart_range_12m)).setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.img_trend_chart_range_12m).setVisibility(View.VISIBLE);

        rangeMonths = 12;
        refreshChart(false);
    }

    /**
     * Returns local midnight at the start of the calendar week holding selectedTime. After clear
     * only WEEK_OF_YEAR and YEAR are set, so Calendar fills in the locale's first day of the week
     * as the day and 00:00 as the time; startDay copies that instant.
     */
    private long getStartTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(selectedTime);
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int year = c.get(Calendar.YEAR);
        // The week's own year: a late-December day may lie in week 1 of the next year, and an
        // early-January day in the last week of the year before.
        if (week == 1 && c.get(Calendar.MONTH) == Calendar.DECEMBER) ++year;
        else if (week > 50 && c.get(Calendar.MONTH) == Calendar.JANUARY) --year;

        // Clearing drops month, day and time, so only the week and the corrected year decide the
        // date.
        c.clear();
        c.set(Calendar.WEEK_OF_YEAR, week);
        c.set(Calendar.YEAR, year);

        Calendar startDay = Calendar.getInstance();
        startDay.clear();
        startDay.setTime(c.getTime());

        return startDay.getTimeInMillis();
    }

    /**
     * Same week start as getStartTime, moved one day earlier, e.g. a week starting Sunday the 7th
     * gives midnight on Saturday the 6th; used as the start of the sleep window.
     */
    private long getPrevWeekStartTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(selectedTime);
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int year = c.get(Calendar.YEAR);
        // The week's own year, as in getStartTime.
        if (week == 1 && c.get(Calendar.MONTH) == Calendar.DECEMBER) ++year;
        else if (week > 50 && c.get(Calendar.MONTH) == Calendar.JANUARY) --year;

        c.clear();
        c.set(Calendar.WEEK_OF_YEAR, week);
        c.set(Calendar.YEAR, year);

        Calendar startDay = Calendar.getInstance();
        startDay.clear();
        startDay.setTime(c.getTime());

        // A start before the epoch is clamped to 0, so the window start is never negative.
        if (startDay.getTimeInMillis() - dayMillis >= 0)
            return startDay.getTimeInMillis() - dayMillis;
        else
            return 0;
    }

    /**
     * Midnight on the first day of the month that lies rangeMonths before the month of the day
     * after selectedTime.
     */
    private long getRangeStartTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(selectedTime + dayMillis);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        // Example: the day after selectedTime falls in March 2024 (month 2) with rangeMonths 3, so
        // 2 - 3 = -1 wraps to 11 and the year drops to 2023, giving December 1, 2023; with at most
        // 12 months back one wrap is enough.
        int newMonth = month - rangeMonths;
        int newYear = year;
        if (newMonth < 0) {
            newMonth += 12;

            // When the wrap starts from a year up to 1979, the start is clamped to January 1970
            // instead.
            if (year <= 1979) {
                newMonth = 0;
                newYear = 1970;
            } else if (year > 1970)
                --newYear;
        }

        // Only month and year are set, so the day resolves to the 1st at midnight.
        c.clear();
        c.set(Calendar.MONTH, newMonth);
        c.set(Calendar.YEAR, newYear);

        Calendar startDay = Calendar.getInstance();
        startDay.clear();
        startDay.setTime(c.getTime());

        return startDay.getTimeInMillis();
    }

    /**
     * Seven days after startMs, so the window spans seven calendar days. The result is midnight at
     * the end of the seventh day.
     */
    private long getWeekEndTime(Long startMs) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(startMs);

        // A day past the month's end rolls into the next month, e.g. the 28th plus 7 in a 30-day
        // month gives the 5th. Calendar keeps local midnight across daylight-saving shifts.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+7);
        return c.getTimeInMillis();
    }

    /**
     * Maps trendType to a time window and starts the matching load; forced true reads the cloud
     * instead of the database, and forced false chains one forced pass after it.
     */
    private void refreshChart(boolean forced) {
        switch (trendType) {
            case step: {
                final Long start = getStartTime();
                // The database reads take time <= end: the last millisecond of the seventh day.
                final Long end = getWeekEndTime(start) - 1;
                loadSteps(start, end, forced);
                break;
            }
            case sleep: {
                // The sleep window runs from the day before the week start to seven days later,
                // e.g. Saturday the 6th 00:00 to Saturday the 13th 00:00 for a week starting
                // Sunday the 7th.
                final Long start = getPrevWeekStartTime();
                final Long end = getWeekEndTime(start);
                loadSleep(start, end, forced);
                break;
            }
            case weight: {
                final Long start = getRangeStartTime();
                // The weight window ends exactly one day after selectedTime, not at a midnight,
                // and starts on the first of a month from getRangeStartTime.
                final Long end = selectedTime + dayMillis;
                loadWeight(start, end, forced);
                break;
            }
        }
    }

    /**
     * Starts one pass: on success the records go to showSteps, which ends the pass after drawing;
     * on error the pass ends at once with nothing drawn.
     */
    private void loadSteps(final Long startTime, final Long endTime, final boolean forced) {
        LoadingDialog.show(this, false);
        (new DataRepository()).getStepRecord2sBetween(
                this, forced ? DataRepository.DataSource.Cloud : DataRepository.DataSource.Database,
                startTime, endTime, new DataCallbacks.StepListener() {
            @Override
            public void onSuccess(List<StepRecord2> records) {
                showSteps(records, startTime, endTime, forced);
            }

            @Override
            public void onError(int error_code, String msg) {
                onStepLoadDone(startTime, endTime, forced);
            }
        });
    }

    /**
     * Ends a pass: hides the dialog and, after the database pass only, starts the cloud pass; the
     * forced pass stops here, so one refresh makes at most two passes.
     */
    private void onStepLoadDone(Long startTime, Long endTime, boolean forced) {
        LoadingDialog.hide();
        if (!forced) {
            loadSteps(startTime, endTime, true);
        }
    }

    private void showSteps(final List<StepRecord2> records, final Long startTime, final Long endTime, final boolean forced) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Seven day slots, one per day from startTime in fixed 24-hour steps; the record
                // steps are added onto them below.
                final ArrayList<StepRecord2> dayRecords = new ArrayList<>();
                for (int i=0; i<7; ++i) {
                    StepRecord2 slot = new StepRecord2();
                    slot.setTimestamp(new Date(startTime+i*dayMillis));
                    dayRecords.add(slot);
                }

                int totalSteps = 0;

                // Each record goes to the first slot on the same day; a record outside the seven
                // days matches none and adds to neither a bar nor the total. Records on one day
                // add up, e.g. 3000 and 4500 make a 7500 bar.
                for (StepRecord2 record : records) {
                    for (StepRecord2 dayRecord : dayRecords) {
                        if (ContractHelper.isSameDay(record.getTimestamp(), dayRecord.getTimestamp())) {
                            totalSteps += record.getSteps();
                            int steps = dayRecord.getSteps();
                            dayRecord.setSteps(steps+record.getSteps());
                            break;
                        }
                    }
                }

                // The week's total is the sum of the matched records only.
                TextView tvResult = (TextView)findViewById(R.id.trend_chart_tv_total_result);
                tvResult.setText(String.format(getString(R.string.String_Step_Target_Unit_Count,
                        totalSteps)));

                BarChart mChart = (BarChart)findViewById(R.id.trend_chart_Bar);
                mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry entry, int i, Highlight highlight) {
                        // The highlight's x index is the slot index, since entries use i as x; a
                        // zero-step day leaves the previous selection text unchanged.
                        if (dayRecords.get(highlight.getXIndex()).getSteps() != 0) {
                            ((TextView) findViewById(R.id.trend_chart_tv_select_value)).setText(
                                    ContractHelper.formatDate(dayRecords.get(highlight.getXIndex()).getTimestamp(), "yyyy-MM-dd (E)")
                                            + "\n" +
                                            getString(R.string.String_Health_Items_Steps)
                                            + "\n" +
                                            String.valueOf(dayRecords.get(highlight.getXIndex()).getSteps())
                            );
                        }
                    }

                    @Override
                    public void onNothingSelected() {

                    }
                });

                mChart.setScaleXEnabled(false);
                mChart.setScaleYEnabled(false);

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
                // Three evenly spaced labels are forced on the left axis, which starts at zero
                // below.
                leftAxis.setLabelCount(3, true);
                leftAxis.setZeroLineWidth(0.0f);
                leftAxis.setTextColor(Color.WHITE);

                leftAxis.setAxisMinValue(0);

                leftAxis.setAxisLineWidth(0.0f);

                Legend legend = mChart.getLegend();
                legend.setEnabled(false);

                // One label per slot, the short weekday name of its timestamp, and one bar at the
                // same index with that slot's steps.
                ArrayList<String> xVals = new ArrayList<String>();

                ArrayList<BarEntry> yValsBar = new ArrayList<BarEntry>();
                for (int i = 0; i < dayRecords.size(); ++i) {
                    xVals.add(ContractHelper.formatDate(dayRecords.get(i).getTimestamp(), "E"));
                    yValsBar.add(new BarEntry(dayRecords.get(i).getSteps(), i));
                }

                BarDataSet setBar = new BarDataSet(yValsBar, "DataSet");
                setBar.setBarSpacePercent(50f);
                setBar.setDrawValues(false);
                setBar.setColors(new int[]{Color.parseColor("#a1ff00")});

                ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                dataSets.add(setBar);

                mChart.setData(new BarData(xVals, dataSets));
                mChart.notifyDataSetChanged();
                mChart.moveViewToX(0);

                // Highlights the first bar; the seven slots mean the label list is never empty
                // here.
                if (xVals.size() != 0)
                    mChart.highlightValue(0, 0);

                // The pass ends only after drawing, so the cloud pass starts once the database
                // result is on screen.
                onStepLoadDone(startTime, endTime, forced);
            }
        });
    }

    /**
     * Same two-pass flow as loadSteps, for sleep records handed to showSleep.
     */
    private void loadSleep(final Long startTime, final Long endTime, final boolean forced) {
        LoadingDialog.show(this, false);
        (new DataRepository()).getSleepRecordsBetween(
                this, forced ? DataRepository.DataSource.Cloud : DataRepository.DataSource.Database,
                startTime, endTime, new DataCallbacks.SleepListener() {
                    @Override
                    public void onSuccess(List<SleepRecord> records) {
                        showSleep(records, startTime, endTime, forced);
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                        onSleepLoadDone(startTime, endTime, forced);
                    }
                });
    }

    /**
     * Same as onStepLoadDone, chaining the forced sleep pass.
     */
    private void onSleepLoadDone(Long startTime, Long endTime, boolean forced) {
        LoadingDialog.hide();
        if (!forced) {
            loadSleep(startTime, endTime, true);
        }
    }

    private void showSleep(final List<SleepRecord> sleepRecords, final Long startTime, final Long endTime, final boolean forced) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setData gets null for an empty list, plus the window start; the returned totals
                // hold shallow sleep at index 0 and deep sleep at index 1, in milliseconds, as the
                // labels below read them.
                TrendSleepView sleepView = (TrendSleepView) findViewById(R.id.trend_chart_sleep);
                long[] totalSleep = sleepView.setData(sleepRecords.size() == 0 ? null : new ArrayList<DailySleepRecord>(sleepRecords), startTime, new TrendSleepView.OnTimeRangeSelectedListener() {
                    @Override
                    public void onTimeRangeSelected(long dateMillis, boolean shallow, long offsetMillis) {
                        // offsetMillis is a duration; reading it as a GMT time of day yields its
                        // hours and minutes with no local-zone shift, e.g. 5,400,000 ms reads as 1
                        // h 30 min.
                        Time time = new Time("GMT+0");
                        time.set(offsetMillis);

                        TextView tvSelect = (TextView) findViewById(R.id.trend_chart_tv_select_value);
                        tvSelect.setText(ContractHelper.formatDate(new Date(dateMillis), "yyyy-MM-dd (E)")
                                + "\n" +
                                getString(R.string.String_Health_Items_Sleep) +
                                "\n" +
                                (shallow ? getString(R.string.String_Sleep_Shallow_Time) : getString(R.string.String_Sleep_Deep_Time)) +
                                ":" +
                                getString(R.string.String_Sleep_Time_Format, time.hour, time.minute)
                        );
                    }
                });

                // When both totals are zero the previous total text stays. Example: 27,000,000 ms
                // is 27,000 s, so 7 h, and the 1,800 s remainder gives 30 min.
                if (totalSleep[0] != 0 || totalSleep[1] != 0) {
                    TextView tvResult = (TextView)findViewById(R.id.trend_chart_tv_total_result);
                    tvResult.setText(
                            getString(R.string.String_Sleep_Shallow_Time) +
                            ":" +
                            getString(R.string.String_Sleep_Time_Format,
                                    (totalSleep[0] / 1000 / 3600),
                                    (totalSleep[0] / 1000 % 3600 / 60)) +
                            "\n" +
                            getString(R.string.String_Sleep_Deep_Time) +
                            ":" +
                            getString(R.string.String_Sleep_Time_Format,
                                    (totalSleep[1] / 1000 / 3600),
                                    (totalSleep[1] / 1000 % 3600 / 60))
                    );
                }

                // The last range is selected only when records exist.
                if (sleepRecords.size() != 0)
                    sleepView.selectLast();

                // Ends the pass after drawing, as in showSteps.
                onSleepLoadDone(startTime, endTime, forced);
            }
        });
    }

    /**
     * Same two-pass flow, through the repository's heart-rate record call with a weight listener.
     */
    private void loadWeight(final Long startTime, final Long endTime, final boolean forced) {
        LoadingDialog.show(this, false);
        (new DataRepository()).getHeartRateRecordsBetween(
                this, forced ? DataRepository.DataSource.Cloud : DataRepository.DataSource.Database,
                startTime, endTime, new DataCallbacks.WeightListener() {
                    @Override
                    public void onSuccess(List<HeartRateRecord> records) {
                        // In imperial mode each record's weight is overwritten in place with whole
                        // pounds, e.g. 70 kg times 2.2046227 is 154.32, stored as 154; the chart,
                        // labels and axis range then all use pounds.
                        if (!metricUnits) {
                            // kg -> lb
                            for (int i=0; i<records.size(); ++i) {
                                records.get(i).setWeight(Math.round(records.get(i).getWeight() * 2.2046227f));
                            }
                        }

                        showWeight(records, startTime, endTime, forced);
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                        // On error nothing is drawn and the pass ends.
                        onWeightLoadDone(startTime, endTime, forced);
                    }
                });
    }

    /**
     * Same as onStepLoadDone, chaining the forced weight pass.
     */
    private void onWeightLoadDone(Long startTime, Long endTime, boolean forced) {
        LoadingDialog.hide();
        if (!forced) {
            loadWeight(startTime, endTime, true);
        }
    }

    private void showWeight(final List<HeartRateRecord> weightRecords, final Long startTime, final Long endTime, final boolean forced) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The total line stays hidden for weight on every draw.
                findViewById(R.id.trend_chart_tv_total_result).setVisibility(View.INVISIBLE);

                LineChart mChart = (LineChart) findViewById(R.id.trend_chart_Line);
                // On selection shows the record's date, its weight with unit, and BMI as kilograms
                // over height squared, e.g. 154 lb / 2.2046227 = 69.85 kg, over 1.8 x 1.8 = 3.24,
                // gives 21.6.
                mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry entry, int i, Highlight highlight) {
                        ((TextView) findViewById(R.id.trend_chart_tv_select_value)).setText(
                                ContractHelper.formatDate(weightRecords.get(highlight.getXIndex()).getTimestamp(), "yyyy-MM-dd (E)") + "\n" +
                                getString(R.string.String_Health_Items_Weight) + "\n" +
                                String.valueOf(weightRecords.get(highlight.getXIndex()).getWeight()) + getString(metricUnits ? R.string.unit_kg : R.string.unit_lb) +
                                // In imperial units the weight was converted to pounds above; BMI takes kilograms.
                                String.format(Locale.getDefault(),  ", BMI %.1f", (metricUnits ? weightRecords.get(highlight.getXIndex()).getWeight() : weightRecords.get(highlight.getXIndex()).getWeight() / 2.2046227f) / (heightMeters * heightMeters))
                        );
                    }

                    @Override
                    public void onNothingSelected() {

                    }
                });

                // Smallest and largest weight, scanned over all records, set the y-axis range
                // below.
                float min = 999.0f, max = 0;
                for (HeartRateRecord record : weightRecords) {
                    if (max < record.getWeight())
                        max = record.getWeight();

                    if (min > record.getWeight())
                        min = record.getWeight();
                }

                mChart.setScaleXEnabled(false);
                mChart.setScaleYEnabled(false);

                mChart.setDescription("");

                mChart.setMaxVisibleValueCount(weightRecords.size()+1);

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
                leftAxis.setZeroLineWidth(0.0f);
                leftAxis.setTextColor(Color.WHITE);

                // The axis runs from 10 below the smallest weight, but not under 0, to 10 above
                // the largest, e.g. weights 68 to 74 give 58 to 84.
                leftAxis.setAxisMinValue(min-10.0f < 0 ? 0 : min-10.0f);
                leftAxis.setAxisMaxValue(max+10.0f);

                leftAxis.setAxisLineWidth(0.0f);

                Legend legend = mChart.getLegend();
                legend.setEnabled(false);

                ArrayList<String> xVals = new ArrayList<String>();

                // One point per record in list order, labelled month-day; the x index equals the
                // record index the selection listener reads.
                ArrayList<Entry> yVals = new ArrayList<Entry>();
                for (int i = 0; i < weightRecords.size(); ++i) {
                    xVals.add(ContractHelper.formatDate(weightRecords.get(i).getTimestamp(), "MM-dd"));
                    yVals.add(new BarEntry(weightRecords.get(i).getWeight(), i));
                }

                LineDataSet dataSet = new LineDataSet(yVals, "label"); // add entries to dataset
                // Color 0 is fully transparent ARGB, so the value text and circles are invisible
                // and only the grey line shows.
                dataSet.setValueTextColor(0);
                dataSet.setColor(Color.parseColor("#959595"));
                dataSet.setCircleColor(0);

                List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);
                mChart.setData(new LineData(xVals, dataSets));
                mChart.notifyDataSetChanged();
                mChart.moveViewToX(0);

                // The first point is highlighted only when there is at least one record.
                if (xVals.size() != 0)
                    mChart.highlightValue(0, 0);

                // Ends the pass after drawing, as in showSteps.
                onWeightLoadDone(startTime, endTime, forced);
            }
        });
    }
}
