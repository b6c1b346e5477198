/*
 * Drives the Health tab inside MainActivity with no reachable cloud and a metric 175 cm profile.
 * Band syncs are steered by hand through the shared DeviceSyncHelper from
 * ContractHelper.getController(null): a test stops the running sync and then calls its saved
 * SyncStateListener with the outcome. setUp and tearDown both stop the sync so a controller left
 * busy by one test does not carry into the next. The other tests cover the scale tip, the calendar
 * picker, the mood icon, the share-mood layer and the screenshot share flow.
 */
package com.melridor.health;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.melridor.account.DeviceInfo;
import com.melridor.account.StepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.ShareActivity;
import com.melridor.ui.util.DeviceSyncHelper;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H10 (tip), H13, H14, H17, H18 with A3, H19: the Health tab itself in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HealthTabTest {

    @Before
    public void setUp() throws Exception {
        Health.noCloud();
        Health.profile("metric", 175);
        // The same controller is reached from every test, so any sync it was running is ended
        // before the screen starts.
        ContractHelper.getController(null).stopSync();
    }

    @After
    public void tearDown() {
        ContractHelper.getController(null).stopSync();
    }

    /** Releases a pull at the top of the page; the refresh starts at once. */
    private static void pull(MainActivity main) {
        // Scrolling to 0,0 first puts the view at the top it checks on release; a lone ACTION_UP
        // with no ACTION_DOWN is enough to set off the refresh.
        PullToRefresh pullToRefresh = (PullToRefresh) Health.tab(main).findViewById(R.id.pulltorefresh);
        pullToRefresh.scrollTo(0, 0);
        pullToRefresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void device(String name, String mac) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(name);
        device.setMacAddress(mac);
        // The mac is both the stored field and the key passed to updateDevice, so each call stores
        // one band.
        Health.db().updateDevice(device, mac);
    }

    /** Ends the running sync before its work starts, and reports a success as the sync work would. */
    private static void syncSucceeds() {
        DeviceSyncHelper controller = ContractHelper.getController(null);
        // Taken before stopSync, so the listener of the sync now running is the one told of the
        // success.
        DeviceSyncHelper.SyncStateListener listener = controller.getSyncCallback();
        controller.stopSync();
        listener.onSuccess();
    }

    @Test
    public void pullWithNoBandShowsNoDevice() {
        MainActivity main = Health.startMain();
        // The no-device note stays hidden until a pull finds no stored band; after that pull the
        // controller must be idle again.
        assertEquals(View.GONE, Health.tab(main).findViewById(R.id.no_dev).getVisibility());
        pull(main);
        Health.idle();
        assertEquals(View.VISIBLE, Health.tab(main).findViewById(R.id.no_dev).getVisibility());
        assertFalse(ContractHelper.getController(null).isBusy());
    }

    @Test
    public void pullSyncsTheBandsOneAfterTheOther() {
        // Two bands are stored; the checks below expect CareX to be synced first, then CareOne.
        device("MelriDor_CAREX", "00:11:22:33:44:55");
        device("MelriDor_CAREONE", "00:11:22:33:44:66");
        MainActivity main = Health.startMain();
        pull(main);
        DeviceSyncHelper controller = ContractHelper.getController(null);
        // Right after the pull the controller is already on the first band.
        assertEquals(AppState.DeviceType2.MelriDorCareX, controller.getDeviceType());
        // The band is stored but its upload fails: the chain goes on.
        DeviceSyncHelper.SyncStateListener listener = controller.getSyncCallback();
        controller.stopSync();
        // Reporting a failure on the first band still moves the controller on to the second.
        listener.onFailed(1, 1);
        assertEquals(AppState.DeviceType2.MelriDorCareOne, controller.getDeviceType());
        syncSucceeds();
        Health.idle();
        assertFalse(controller.isBusy());
        // After the last band succeeds, the time label shows today through
        // ErrorMessages.formatDate and the no-device note stays hidden.
        assertEquals(ErrorMessages.formatDate(new Date()), Health.text(Health.tab(main), R.id.txt_time));
        assertEquals(View.GONE, Health.tab(main).findViewById(R.id.no_dev).getVisibility());
    }

    @Test
    public void aFailedScaleSyncOnTheWeightPageShowsTheTipUntilTicked() {
        // No FIT+ scale is stored, so its sync fails.
        MainActivity main = Health.startMain();
        ((ViewPager) Health.tab(main).findViewById(R.id.viewPager)).setCurrentItem(3);
        // Page 3 is the weight page; idle lets the pager settle before the pull.
        Health.idle();
        pull(main);
        Health.idle();
        // getLatestDialog returns the dialog most recently created, here the tip the failed sync
        // opened.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        ((CheckBox) tip.findViewById(R.id.no_tip)).setChecked(true);
        tip.findViewById(R.id.ok_iknow).performClick();
        // Ticking no_tip and pressing ok_iknow stores isShow false in the fit_isShow preferences.
        assertFalse(Health.context().getSharedPreferences("fit_isShow", 0).getBoolean("isShow", true));

        pull(main);
        Health.idle();
        // The second failed pull opens no new dialog, so the latest dialog is still the first tip.
        assertEquals(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void picksADayInTheCalendar() {
        Calendar day = Calendar.getInstance();
        // Day 1 of this month, or day 2 when today is the 1st, so the picked day is never today
        // but stays in the month the calendar shows.
        day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        day.set(Calendar.HOUR_OF_DAY, 9);
        StepRecord2 steps = new StepRecord2();
        steps.setDeviceName("MelriDor_CAREX");
        steps.setSteps(4321);
        steps.setTimestamp(day.getTime());
        Health.db().insertStepRecord2s(new ArrayList<>(Arrays.asList(steps)));

        MainActivity main = Health.startMain();
        Health.tab(main).findViewById(R.id.txt_time).performClick();
        CompactCalendarView calendar = (CompactCalendarView) ShadowDialog.getLatestDialog().findViewById(R.id.compactcalendar_view);
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        // 700 by 700 px gives cells 100 px wide in seven columns, which the tap position below
        // relies on.
        calendar.layout(0, 0, 700, 700);
        // The month grid has a row of weekday names, then one row a week from Monday, seven cells wide.
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index counts from the Monday column of the first row: if the 1st is a Wednesday, (4
        // - 2 + 7) % 7 = 2, and picking day 1 gives cell 2, so x = 2.5 * 100 = 250 and y = 1.5 *
        // 100 = 150, the extra row skipping the weekday header.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float x = (cell % 7 + 0.5f) * 100, y = (cell / 7 + 1.5f) * 100;
        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN then an UP 50 ms later at the same point makes a tap on that day.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Health.idle();

        View root = Health.tab(main);
        // Picking a day moves the time label to it, shows the back-to-today button, and page 0
        // loads the 4321 steps stored for that day.
        assertEquals(ErrorMessages.formatDate(day.getTime()), Health.text(root, R.id.txt_time));
        assertEquals(View.VISIBLE, root.findViewById(R.id.back_today).getVisibility());
        assertEquals("4321", Health.text(Health.page(main, 0).getView(), R.id.steps));
    }

    @Test
    public void showsTheLatestMoodWhenTheTabOpens() {
        // A stored mood of bad with an empty comment: the comment label stays hidden and the icon
        // shows home_btn_sad_pressed.
        StepRecord mood = new StepRecord();
        mood.setMood("bad");
        mood.setComment("");
        Health.db().insertStepRecords(new ArrayList<>(Arrays.asList(mood)));

        MainActivity main = Health.startMain();
        assertEquals(View.GONE, Health.tab(main).findViewById(R.id.txt_mood).getVisibility());
        ImageView icon = (ImageView) Health.tab(main).findViewById(R.id.mood);
        assertEquals(R.drawable.home_btn_sad_pressed, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theTitleAndThePagesToggleTheShareMoodLayer() {
        MainActivity main = Health.startMain();
        View layer = Health.tab(main).findViewById(R.id.share_mood);
        // Tapping the title shows the share-mood layer and leaves the mood icon unclickable.
        Health.tab(main).findViewById(R.id.title).performClick();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertFalse(Health.tab(main).findViewById(R.id.mood).isClickable());
        // A tap on a page reaches the Health tab through MainActivity.pageClickListener.
        Health.page(main, 0).getView().performClick();
        // The page tap leaves the layer visible but makes the mood icon shown and clickable, and a
        // tap on it opens the mood dialog.
        assertEquals(View.VISIBLE, layer.getVisibility());
        View mood = Health.tab(main).findViewById(R.id.mood);
        assertTrue(mood.isShown() && mood.isClickable());
        mood.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharesAScreenshotOfTheDay() throws Exception {
        final MainActivity main = Health.startMain();
        Health.tab(main).findViewById(R.id.share).performClick();
        // The screenshot and the activity start come after the click returns, so the test polls
        // for the started intent.
        Health.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ErrorMessages.formatDate(new Date()), started.getStringExtra("Date"));
        // The Date extra carries today's formatted date, and share.png in the external cache dir
        // must be non-empty.
        assertTrue(new File(main.getExternalCacheDir(), "share.png").length() > 0);

        // FileProvider keeps its roots in a static cache, which holds an earlier test's storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Cleared before ShareActivity starts, so FileProvider rebuilds its roots from this test's
        // folders when the share URI is made.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        assertEquals(started.getStringExtra("Date"), Health.text(share.getWindow().getDecorView(), R.id.share_date));
        share.findViewById(R.id.share_send).performClick();
        // The send button starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT; its
        // stream URI must end in /share.png.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("/share.png"));
    }
}
