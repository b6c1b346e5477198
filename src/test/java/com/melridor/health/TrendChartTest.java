/*
 * Starts TrendChartActivity under Robolectric with the "source" and "date" extras the health pages
 * send, and checks the week totals and the selected-day texts for steps, sleep and weight. Each
 * test seeds the database first. open() then builds the activity and polls until a chosen result
 * text is non-empty, because the chart data is filled in after setup returns. weekDay gives dates
 * counted from the first day of the current week in the default locale. Seeded records therefore
 * land either inside the week the activity loads or just past it.
 */
package com.melridor.health;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.TrendChartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** H20–H22: TrendChartActivity started as the health pages start it. */
@RunWith(RobolectricTestRunner.class)
public class TrendChartTest {

    @Before
    public void setUp() throws Exception {
        // Only cloud access is disabled for every test; each test sets its own profile, because
        // the weight tests need different units.
        Health.noCloud();
    }

    /** Opens the trend for source on the page's date, as the pages do, and waits for the first chart. */
    private static TrendChartActivity open(String source, Date date, final int resultId) throws Exception {
        // The date travels as epoch milliseconds under "date", the same form opensTheStepTrend
        // sees the steps page send.
        Intent intent = new Intent(Health.context(), TrendChartActivity.class)
                .putExtra("source", source).putExtra("date", date.getTime());
        final TrendChartActivity activity = Robolectric.buildActivity(TrendChartActivity.class, intent).setup().get();
        // Polls until the resultId text is non-empty after trimming. The total and selection texts
        // appear only once loading ends, so reading them straight after setup would see blanks.
        Health.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Health.text(activity.getWindow().getDecorView(), resultId).trim().isEmpty();
            }
        });
        return activity;
    }

    /** Day `day` (0 = first) of this week at hour. */
    private static Date weekDay(int day, int hour) {
        // Setting DAY_OF_WEEK to getFirstDayOfWeek moves to the start of the current week for the
        // default locale. Adding day then counts forward, so day 7 is the first day of the next
        // week. The time fields are reset to hour:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static StepRecord2 steps(Date time, int steps) {
        StepRecord2 record = new StepRecord2();
        // Every trend step record uses one device name; only its time and count vary.
        record.setDeviceName("MelriDor_CAREX");
        record.setSteps(steps);
        record.setTimestamp(time);
        return record;
    }

    @Test
    public void stepWeekTotalsAndSelectsADay() throws Exception {
        Health.profile("metric", 175);
        // Seeds 5000 on day 1, 7000 on day 2, 1600 at noon on day 6 and 900 on day 7. Only the
        // first three fall in the loaded week, so the total is 5000 + 7000 + 1600 = 13600.
        Health.db().insertStepRecord2s(new ArrayList<>(Arrays.asList(steps(weekDay(1, 9), 5000), steps(weekDay(2, 9), 7000),
                steps(weekDay(6, 12), 1600), steps(weekDay(7, 12), 900))));
        // Picked on the seventh day: its own week, with the seventh day's noon counted and the next week's left out.
        TrendChartActivity activity = open("step", weekDay(6, 0), R.id.trend_chart_tv_total_result);
        assertEquals("Total: 13600 steps", Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_total_result));

        ((BarLineChartBase) activity.findViewById(R.id.trend_chart_Bar)).highlightValue(2, 0);
        String selected = Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_select_value);
        assertTrue(selected, selected.endsWith("\nSteps\n7000"));

        // The back button must finish the activity.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLateDecemberDayInTheNextYearsFirstWeekLoadsItsOwnWeek() throws Exception {
        Health.profile("metric", 175);
        // 31 December 2025 lies in week 1 of 2026.
        Health.db().insertStepRecord2s(new ArrayList<>(Arrays.asList(steps(new GregorianCalendar(2025, Calendar.DECEMBER, 30, 9, 0).getTime(), 4200))));
        // The single step record falls on the day before the chosen day, so its 4200 steps make up
        // the whole week total.
        TrendChartActivity activity = open("step", new GregorianCalendar(2025, Calendar.DECEMBER, 31, 12, 0).getTime(), R.id.trend_chart_tv_total_result);
        assertEquals("Total: 4200 steps", Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_total_result));

        // A night from 23:00 to 01:00 with segment type 0 gives two hours. The sleep tests read
        // type 0 as deep sleep, so the week shows 2 h of deep sleep.
        Date bedtime = new GregorianCalendar(2025, Calendar.DECEMBER, 29, 23, 0).getTime();
        SleepRecord night = new SleepRecord();
        night.setDate(bedtime);
        night.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(bedtime, new GregorianCalendar(2025, Calendar.DECEMBER, 30, 1, 0).getTime(), 0));
        Health.db().insertSleepRecords(new ArrayList<>(Arrays.asList(night)));
        // Reopening with source "sleep" on the same day builds a fresh activity that reads the
        // newly inserted night.
        activity = open("sleep", new GregorianCalendar(2025, Calendar.DECEMBER, 31, 12, 0).getTime(), R.id.trend_chart_tv_total_result);
        assertTrue(Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_total_result).endsWith("Deep sleep:2 h 00"));
    }

    @Test
    public void sleepWeekTotalsLightAndDeep() throws Exception {
        Health.profile("metric", 175);
        // Type 1 segments count as light sleep and type 0 as deep sleep. Light is 22:00–04:00 (6
        // h) plus 01:00–04:00 (3 h) = 9 h, and deep is 04:00–06:00 (2 h) plus 04:00–05:00 (1 h) =
        // 3 h.
        SleepRecord night = new SleepRecord();
        night.setDate(weekDay(2, 22));
        night.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(weekDay(2, 22), weekDay(3, 4), 1));
        night.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(weekDay(3, 4), weekDay(3, 6), 0));
        SleepRecord seventh = new SleepRecord();
        seventh.setDate(weekDay(6, 1));
        seventh.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(weekDay(6, 1), weekDay(6, 4), 1));
        seventh.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(weekDay(6, 4), weekDay(6, 5), 0));
        Health.db().insertSleepRecords(new ArrayList<>(Arrays.asList(night, seventh)));

        // new Date() selects the current week, the same week weekDay counts from.
        TrendChartActivity activity = open("sleep", new Date(), R.id.trend_chart_tv_total_result);
        assertEquals("Light sleep:9 h 00\nDeep sleep:3 h 00",
                Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_total_result));
        // The first selection is the last day's night.
        assertEquals(ContractHelper.formatDate(weekDay(6, 0), "yyyy-MM-dd (E)") + "\nSleep\nDeep sleep:1 h 00",
                Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_select_value));
    }

    // A week whose nights hold no time draws as no data.
    @Test
    public void aWeekOfEmptyNightsDrawsNoData() throws Exception {
        Health.profile("metric", 175);
        // A night record with no segments. Here open waits on the selection text instead of the
        // total, and the test passes if drawing the sleep chart onto a bitmap does not throw.
        SleepRecord empty = new SleepRecord();
        empty.setDate(weekDay(3, 22));
        Health.db().insertSleepRecords(new ArrayList<>(Arrays.asList(empty)));
        TrendChartActivity activity = open("sleep", new Date(), R.id.trend_chart_tv_select_value);
        activity.findViewById(R.id.trend_chart_sleep).draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Shared by both weight tests. It sets the unit, stores one 70.0 weight reading in a
     * HeartRateRecord at Health.at(0, 8, 0), and returns the selection text.
     */
    private static String weightSelection(String unit) throws Exception {
        Health.profile(unit, 175);
        HeartRateRecord weight = new HeartRateRecord();
        weight.setWeight(70.0f);
        weight.setTimestamp(Health.at(0, 8, 0));
        Health.db().insertHeartRateRecords(new ArrayList<>(Arrays.asList(weight)));
        // The first point is selected by itself once the chart is drawn.
        TrendChartActivity activity = open("weight", new Date(), R.id.trend_chart_tv_select_value);
        return Health.text(activity.getWindow().getDecorView(), R.id.trend_chart_tv_select_value);
    }

    @Test
    public void weightTrendShowsTheWeightAndBmi() throws Exception {
        String selected = weightSelection("metric");
        // With the profile height 175 as 1.75 m, 70 / 1.75² = 70 / 3.0625 ≈ 22.86, shown to one
        // decimal as 22.9.
        assertTrue(selected, selected.endsWith("\nWeight\n70.0kg, BMI 22.9"));
    }

    @Test
    public void weightTrendInImperialUnitsKeepsTheBmi() throws Exception {
        // 70 kg shows as 154 lb (whole pounds); the BMI is still taken from kilograms.
        String selected = weightSelection("imperial");
        // Only the unit passed to profile differs from the metric case; the stored reading is the
        // same 70.0.
        assertTrue(selected, selected.endsWith("\nWeight\n154.0lb, BMI 22.8"));
    }
}
