/*
 * Robolectric tests of FeaturesActivity, the per-model feature pages opened with a deviceId extra.
 * Helpers open the activity, switch its ViewPager to a page, and drag LoopView wheels. Each test
 * then checks bandController, the stored database, the started intents, the result code, or the
 * frames a BleDeviceStandIn band on the shared CareXConnection.info received. setUp gives
 * AlarmScheduler the app context before any page is opened, and tearDown closes the shared
 * connection.
 */
package com.melridor.devices;

import static com.melridor.devices.Devices.db;
import static com.melridor.devices.Devices.idle;
import static com.melridor.devices.Devices.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melridor.account.ActivitySummary;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.customizeclass.DeviceController;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.view.LoopView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The feature pages after pairing (F1-F10): the pages of each model, the settings they set, and
 * OK, which writes the settings to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturePagesTest {

    private static final String MAC = "C0:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        Devices.noCloud();
        // AlarmScheduler is given the app context before any activity opens.
        AlarmScheduler.setAppContext(Devices.context());
    }

    @After
    public void tearDown() {
        // The connection is static, so a band connected in one test would otherwise stay connected
        // in the next.
        CareXConnection.info.closeConnection();
    }

    private static FeaturesActivity open(String deviceId) {
        Intent intent = new Intent(Devices.context(), FeaturesActivity.class).putExtra("deviceId", deviceId);
        // setup() takes the activity through create, start and resume; the idle() that follows
        // runs its posted work, such as the carex reset prompt.
        FeaturesActivity activity = Robolectric.buildActivity(FeaturesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static int pages(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount();
    }

    /** Shows page index (1-based) and returns its view. */
    private static View page(FeaturesActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Pages are 1-based for callers and 0-based for the pager; switching happens without
        // animation.
        pager.setCurrentItem(index - 1, false);
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index - 1).getView();
    }

    /** Drags the wheel up by items rows, slowly (no fling), and lets it settle. */
    private static void dragWheel(LoopView wheel, int items) throws Exception {
        // The distance of one wheel row; at a scaledDensity of 1.0 it is 2 × 30 = 60 px, so
        // dragging 2 rows moves from y 300 to y 180.
        float pitch = 2.0F * Math.round(30 * wheel.getResources().getDisplayMetrics().scaledDensity);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        // The move takes 500 ms and the release comes 1 s later at the same point, so the release
        // has no speed and the wheel only settles.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, 300 - items * pitch, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 50, 300 - items * pitch, 0));
    }

    // F1: the page count follows the model (and, for the X family, the stored firmware).
    @Test
    public void pageCountFollowsModel() {
        FeaturesActivity carexhr = open("carexhr");
        // carexhr has six pages and its model name in the title.
        assertEquals(6, pages(carexhr));
        assertEquals("Get to know your MelriDor CARE X HR", ((TextView) carexhr.findViewById(R.id.title)).getText().toString());
        assertEquals(1, pages(open("w790")));
        // carexe with no stored CAREXe device finishes at once.
        assertTrue(open("carexe").isFinishing());
        store("MelriDor_CAREXe", MAC, "{\"firmwareVersion\":\"3.00.06\"}", "50");
        // With firmware 3.00.06 stored, carexe shows 7 pages; with 2.99.99 it shows 6.
        assertEquals(7, pages(open("carexe")));
        store("MelriDor_CAREXe", MAC, "{\"firmwareVersion\":\"2.99.99\"}", "50");
        assertEquals(6, pages(open("carexe")));
    }

    // F2: the reset prompt; OK sends the reset frame to the band.
    @Test
    public void resetPromptResetsTheBand() {
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "21");
        // The band is attached and connected before the activity opens, so confirming the prompt
        // can reach it.
        band.attach(Devices.context(), CareXConnection.info, new byte[]{1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4});
        CareXConnection.info.connect(true, false);
        idle();
        open("carex");
        // The positive button of the reset prompt shown on opening carex.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only checks that a frame beginning with 0x07 was written, not its other bytes.
        assertNotNull(band.writeStartingWith(0x07));
    }

    // F3, F9: the step target wheel, then OK writes the settings to the band and closes with RESULT_OK.
    @Test
    public void stepTargetIsWrittenToTheBand() throws Exception {
        store("MelriDor_CAREX", MAC, "{\"pairCode\":\"1234\",\"pairTime\":\"10000\",\"firmwareVersion\":\"2.03.01\"}", "50");
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "21");
        // Attached with null where the connecting tests pass bytes, and never connected through
        // connect here.
        band.attach(Devices.context(), CareXConnection.info, null);
        final FeaturesActivity activity = open("carex");
        // The reset prompt is dismissed so its dialog does not stay open over the pages.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Two rows up on page 3's wheel sets the step target to 12000.
        dragWheel((LoopView) page(activity, 3).findViewById(R.id.loopview), 2);
        Devices.waitFor(() -> activity.bandController.getStepTarget() == 12000);

        activity.findViewById(R.id.ok).performClick();
        // OK writes the settings and then finishes, so the test waits for isFinishing.
        Devices.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] frame = band.writeStartingWith(0x20);
        // frame[1] is copied from the written frame and is not checked; every other byte must
        // match.
        assertArrayEquals(new byte[]{0x20, frame[1], (byte) 0xE0, 0x2E, 0, 0, 1, 0, 1, 3, 0}, frame);
    }

    // F4, F5: the alert and screen-lock boxes set the band settings.
    @Test
    public void togglesSetBandSettings() {
        store("MelriDor_CAREXe", MAC, "{\"firmwareVersion\":\"3.00.06\"}", "50");
        FeaturesActivity activity = open("carexe");
        CheckBox alerts = (CheckBox) page(activity, 6).findViewById(R.id.checkbox);
        // Alerts start ticked on page 6, so one click turns them off, while the screen-lock box on
        // page 7 is turned on.
        assertTrue(alerts.isChecked());
        alerts.performClick();
        ((CheckBox) page(activity, 7).findViewById(R.id.checkbox_screen_lock)).performClick();
        assertEquals(DeviceController.BooleanFlag.False, activity.bandController.getEnabled());
        assertEquals(DeviceController.BooleanFlag.True, activity.bandController.getScreenLockEnabled());
    }

    // F6: ticking QQ signs in with QQ and sends the link; the box follows the stored login.
    @Test
    public void qqBoxLinksQq() throws Exception {
        // The next QQ sign-in is answered with these values.
        qq.signin.QqSignIn.acceptNext("OPENID", "TOKEN", 7776000);
        final FeaturesActivity activity = open("careone");
        final CheckBox qq = (CheckBox) page(activity, 4).findViewById(R.id.qq_checkbox);
        qq.performClick();
        // Ticking signs in on another thread, so the test waits until the login is stored;
        // unticking clears it at once.
        Devices.waitFor(() -> com.melridor.contract.ContractHelper.getQqLogin(activity) != null);
        assertTrue(qq.isChecked());
        qq.performClick();
        assertEquals(null, com.melridor.contract.ContractHelper.getQqLogin(activity));
    }

    // F7: CARE X from firmware 2.02.01 offers WeChat, which opens the QR screen.
    @Test
    public void weChatRowOpensQrScreen() {
        // Stored firmware 2.02.05 is at least 2.02.01, so the WeChat row on page 4 is visible.
        store("MelriDor_CAREX", MAC, "{\"firmwareVersion\":\"2.02.05\"}", "50");
        FeaturesActivity activity = open("carex");
        View weChat = page(activity, 4).findViewById(R.id.wechat_run);
        assertEquals(View.VISIBLE, weChat.getVisibility());
        weChat.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeChatImgActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("MelriDor_CAREX", started.getStringExtra("DeviceName"));
    }

    // F8: the scale page stores the weight picked on its wheel.
    @Test
    public void weightWheelStoresWeight() throws Exception {
        FeaturesActivity activity = open("fitplus");
        // 355 rows on page 2's wheel; the stored summary weight must then be 65.5.
        dragWheel((LoopView) page(activity, 2).findViewById(R.id.loopview), 355);
        Devices.waitFor(() -> !db().getActivitySummaries(0, Long.MAX_VALUE).isEmpty());
        List<ActivitySummary> summaries = db().getActivitySummaries(0, Long.MAX_VALUE);
        assertEquals(65.5f, summaries.get(0).getWeight(), 0.001f);
    }

    // F10: back leaves without sending, with RESULT_OK.
    @Test
    public void backLeavesWithResultOk() {
        FeaturesActivity activity = open("w110i");
        // Back on w110i finishes with RESULT_OK.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
