/*
 * Checks pages 1 to 4 of the Health tab's pager (sleep, pulse with SpO2 and blood pressure,
 * weight, sport totals) with no reachable cloud and a metric 175 cm profile. Each test stores
 * records straight into the database, starts MainActivity, swipes with swipeTo and reads the
 * page's text views. Some tests then tap a button and check which activity the main screen was
 * asked to start. The sleep test also shows that a page loads its data only once it is swiped to.
 */
package com.melridor.health;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melridor.account.DetailRecord;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.ProfileRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.WorkoutRecord;
import com.melridor.customizeclass.sport.SportTotal;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SportListActivity;
import com.melridor.ui.activity.TrendChartActivity;
import com.melridor.ui.fragment.SleepFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H6, H8, H9, H10 (page), H11, H12, H15: the other pages, swiped to in MainActivity's Health tab. */
@RunWith(RobolectricTestRunner.class)
public class OtherPagesTest {

    @Before
    public void setUp() throws Exception {
        Health.noCloud();
        Health.profile("metric", 175);
    }

    /** Starts the main screen and swipes the health pager to page (all five cards on). */
    private static View swipeTo(MainActivity main, int page) {
        ((ViewPager) Health.tab(main).findViewById(R.id.viewPager)).setCurrentItem(page);
        // Lets the pager create and load the page before its view is read.
        Health.idle();
        return Health.page(main, page).getView();
    }

    @Test
    public void showsLastNightsSleep() {
        // Last night: 22:00-23:30 light (score 1), 23:30-00:30 deep (score 0).
        SleepRecord night = new SleepRecord();
        night.setDate(Health.at(-1, 22, 0));
        // The segment class is written out in full because SleepRecord here names the stored
        // night, not a segment.
        night.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(Health.at(-1, 22, 0), Health.at(-1, 23, 30), 1));
        night.getSleepRecords().add(new com.melridor.customizeclass.model.SleepRecord(Health.at(-1, 23, 30), Health.at(0, 0, 30), 0));
        Health.db().insertSleepRecords(new ArrayList<>(Arrays.asList(night)));

        MainActivity main = Health.startMain();
        SleepFragment sleep = (SleepFragment) Health.page(main, 1);
        // The page object exists from the start but has not loaded until it is shown.
        assertFalse(sleep.isDataLoaded());
        View page = swipeTo(main, 1);
        assertTrue(sleep.isDataLoaded());
        // 22:00 to 23:30 is 90 minutes of light sleep ("1 h 30") and 23:30 to 00:30 is 60 minutes
        // deep ("1 h 00"), so the total is 150 minutes, "2 h 30".
        assertEquals("2 h 30", Health.text(page, R.id.total_time));
        assertEquals("1 h 30", Health.text(page, R.id.light_time));
        assertEquals("1 h 00", Health.text(page, R.id.deep_time));

        page.findViewById(R.id.img_trend_chart).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrendChartActivity.class.getName(), started.getComponent().getClassName());
        // The source extra tells the trend screen which data it is opened for.
        assertEquals("sleep", started.getStringExtra("source"));
    }

    @Test
    public void aNightWithNoSleepShowsZero() {
        View page = swipeTo(Health.startMain(), 1);
        // With no night stored the total still shows, as zero hours and zero minutes.
        assertEquals("0 h 00", Health.text(page, R.id.total_time));
    }

    @Test
    public void showsTheDaysPulseSpo2AndBloodPressure() {
        DetailRecord pulse = new DetailRecord();
        pulse.setPulse(72);
        // Pulse comes from a DetailRecord, SpO2 from an IntervalRecord and blood pressure from a
        // WorkoutRecord, each stamped today a minute apart.
        pulse.setTimestamp(Health.at(0, 7, 5));
        Health.db().insertDetailRecords(new ArrayList<>(Arrays.asList(pulse)));
        IntervalRecord spo2 = new IntervalRecord();
        spo2.setSpo2(98);
        spo2.setTimestamp(Health.at(0, 7, 6));
        Health.db().insertIntervalRecords(new ArrayList<>(Arrays.asList(spo2)));
        WorkoutRecord bp = new WorkoutRecord();
        bp.setSystolic(120);
        bp.setDiastolic(80);
        bp.setTimestamp(Health.at(0, 7, 7));
        Health.db().insertWorkoutRecords(new ArrayList<>(Arrays.asList(bp)));

        View page = swipeTo(Health.startMain(), 2);
        assertEquals("72 bpm", Health.text(page, R.id.pulse_value));
        // The pulse time is shown as hour and minute: 07:05 gives "Measured at 07:05".
        assertEquals("Measured at 07:05", Health.text(page, R.id.pulse_time));
        assertEquals("98 %", Health.text(page, R.id.spo2_value));
        assertEquals("120/80 mmHg", Health.text(page, R.id.bp_value));
    }

    @Test
    public void showsTheDaysWeightAndOpensItsTrend() {
        HeartRateRecord weight = new HeartRateRecord();
        weight.setWeight(70.0f);
        weight.setTimestamp(Health.at(0, 8, 0));
        // The weight is stored as a HeartRateRecord; with the metric profile 70.0f shows with one
        // decimal as "70.0 kg".
        Health.db().insertHeartRateRecords(new ArrayList<>(Arrays.asList(weight)));

        MainActivity main = Health.startMain();
        View page = swipeTo(main, 3);
        assertEquals("70.0 kg", Health.text(page, R.id.weight_value));

        page.findViewById(R.id.img_trend_chart).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("weight", started.getStringExtra("source"));
    }

    @Test
    public void showsTheSportTotalsAndItsScreens() {
        ProfileRecord profile = new ProfileRecord();
        SportTotal run = profile.getSportTotals().getRunTotal();
        run.setCount(2);
        // A distance of 5200 shows as "5.20 km", divided by 1000 to two decimals; swimming, left
        // unset, shows "0 times".
        run.setDistance(5200);
        Health.db().saveProfile(profile);

        MainActivity main = Health.startMain();
        View page = swipeTo(main, 4);
        assertEquals("2 times", Health.text(page, R.id.run_conut));
        assertEquals("5.20 km", Health.text(page, R.id.run_dis));
        assertEquals("0 times", Health.text(page, R.id.sw_count));

        page.findViewById(R.id.all_sport).performClick();
        // getNextStartedActivity takes each started intent off the queue, so the second check sees
        // only the activity-tracker start.
        assertEquals(SportListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.start_sport).performClick();
        assertEquals(ActivityTrackerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
