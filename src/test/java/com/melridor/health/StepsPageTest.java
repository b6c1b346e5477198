/*
 * Runs under Robolectric to check the Health tab's pager and the steps page that MainActivity
 * builds. Each test first calls Health.noCloud and sets the same profile. It then seeds the
 * "health_item_isShow" preferences or the database, starts MainActivity through Health.startMain
 * and reads the resulting views. The card preferences have to be written before the activity
 * starts, because the pager's page count and order are read from them at that point. Every step
 * record comes from the steps helper, so records differ only in device and counts.
 */
package com.melridor.health;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melridor.account.SampleRecord;
import com.melridor.account.StepRecord2;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.TrendChartActivity;
import com.melridor.ui.fragment.HrSpo2BpFragment;
import com.melridor.ui.fragment.SportFragment;
import com.melridor.ui.fragment.StepsFragment;
import com.melridor.ui.fragment.WeightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1–H4: the health pager and the steps page of MainActivity's Health tab. */
@RunWith(RobolectricTestRunner.class)
public class StepsPageTest {

    /**
     * Runs before every test, so each test starts from Health.noCloud() and the same profile
     * arguments, and page texts are computed from one known setup.
     */
    @Before
    public void setUp() throws Exception {
        Health.noCloud();
        Health.profile("metric", 175);
    }

    /**
     * All records share the timestamp from Health.at(0, 9, 0), so a test varies only the device
     * name, the step count and the calories.
     */
    private static StepRecord2 steps(String device, int steps, int calories) {
        StepRecord2 record = new StepRecord2();
        record.setDeviceName(device);
        record.setSteps(steps);
        record.setCalories(calories);
        record.setTimestamp(Health.at(0, 9, 0));
        return record;
    }

    @Test
    public void buildsThePagerFromTheChosenCards() {
        // With only sleep turned off, the pager holds 4 pages, and the remaining cards keep their
        // order with the sleep page skipped.
        Health.context().getSharedPreferences("health_item_isShow", 0).edit().putBoolean("sleep", false).commit();
        MainActivity main = Health.startMain();
        ViewPager pager = (ViewPager) Health.tab(main).findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(Health.page(main, 0) instanceof StepsFragment);
        assertTrue(Health.page(main, 1) instanceof HrSpo2BpFragment);
        assertTrue(Health.page(main, 2) instanceof WeightFragment);
        assertTrue(Health.page(main, 3) instanceof SportFragment);
    }

    @Test
    public void theLastCardLeftOnLoadsOnCreate() {
        // With step, sleep, hr_spo2_bp and weight all off, only the sport card remains. As the
        // single page it must have loaded its data on create, which isDataLoaded and the "0 times"
        // run count show.
        SharedPreferences.Editor cards = Health.context().getSharedPreferences("health_item_isShow", 0).edit();
        for (String card : Arrays.asList("step", "sleep", "hr_spo2_bp", "weight")) {
            cards.putBoolean(card, false);
        }
        cards.commit();
        MainActivity main = Health.startMain();
        ViewPager pager = (ViewPager) Health.tab(main).findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        SportFragment sport = (SportFragment) Health.page(main, 0);
        assertTrue(sport.isDataLoaded());
        assertEquals("0 times", Health.text(sport.getView(), R.id.run_conut));
    }

    @Test
    public void showsTheDayOfBothDeviceGroups() {
        SampleRecord goal = new SampleRecord();
        goal.setGoal(10000);
        goal.setDate(Health.at(0, 0, 0));
        Health.db().insertSampleRecords(new ArrayList<>(Arrays.asList(goal)));
        // Two device records for the same day. The page shows 8200 steps and 300 calories, the
        // second record's figures rather than a sum (6500 + 8200 would be 14700). 8200 of the
        // 10000 goal gives the 82% text, and both device markers are visible.
        Health.db().insertStepRecord2s(new ArrayList<>(Arrays.asList(steps("GoWatch820i", 6500, 200), steps("MelriDor_CAREX", 8200, 300))));

        View page = Health.page(Health.startMain(), 0).getView();
        assertEquals("8200", Health.text(page, R.id.steps));
        assertEquals("82% of today's goal", Health.text(page, R.id.goals));
        assertEquals("300", Health.text(page, R.id.calories));
        assertEquals(View.VISIBLE, page.findViewById(R.id.dev1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.dev2).getVisibility());
    }

    // A day at its goal fills the ring once, with no second lap.
    @Test
    public void aDayAtItsGoalFillsTheRingOnce() {
        SampleRecord goal = new SampleRecord();
        goal.setGoal(10000);
        goal.setDate(Health.at(0, 0, 0));
        Health.db().insertSampleRecords(new ArrayList<>(Arrays.asList(goal)));
        Health.db().insertStepRecord2s(new ArrayList<>(Arrays.asList(steps("MelriDor_CAREX", 10000, 300))));
        View ring = Health.page(Health.startMain(), 0).getView().findViewById(R.id.round_view);
        final List<Float> sweeps = new ArrayList<>();
        // The Canvas subclass records each arc's sweep angle instead of drawing pixels, so the
        // ring's output can be compared as numbers.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                sweeps.add(sweep);
            }
        };
        // Drawing 110 frames lets any fill animation run to its end. Clearing sweeps before each
        // frame keeps only the last frame's arcs, and 10000 steps of a 10000 goal must give
        // exactly one 360-degree arc.
        for (int frame = 0; frame < 110; frame++) {
            sweeps.clear();
            ring.draw(canvas);
        }
        assertEquals(Arrays.asList(360f), sweeps);
    }

    @Test
    public void aDayWithNoRecordsShowsNothingDone() {
        // With no goal and no step records, the page shows zero steps and 0%, and hides both
        // device markers.
        View page = Health.page(Health.startMain(), 0).getView();
        assertEquals("0", Health.text(page, R.id.steps));
        assertEquals("0% of today's goal", Health.text(page, R.id.goals));
        assertEquals(View.GONE, page.findViewById(R.id.dev1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dev2).getVisibility());
    }

    @Test
    public void flipsTheRingAndTheHourlyChart() {
        View page = Health.page(Health.startMain(), 0).getView();
        // The detail icon toggles between the hourly bar chart and the ring layout; a second click
        // brings the ring back.
        page.findViewById(R.id.img_step_detail).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bar_chart).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.step_layout).getVisibility());
        page.findViewById(R.id.img_step_detail).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.bar_chart).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.step_layout).getVisibility());
    }

    @Test
    public void opensTheStepTrend() {
        MainActivity main = Health.startMain();
        Health.page(main, 0).getView().findViewById(R.id.img_trend_chart).performClick();
        // The trend icon starts TrendChartActivity with source "step" and a positive date in
        // milliseconds, the same extras TrendChartTest.open sends.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrendChartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("step", started.getStringExtra("source"));
        assertTrue(started.getLongExtra("date", 0) > 0);
    }
}
