/*
 * Robolectric tests that start each sync from what a user or the system does: a pull on the main
 * screen, a tap on a Devices-tab cell, or a posted notification. Each test stores its devices,
 * attaches them to their profile connections, acts, idles the main looper and then checks the
 * database, the records on the server that setUp starts, and the views. setUp stops any sync left
 * running before it starts the server, and tearDown closes the attached connections and stops that
 * server.
 */
package com.melridor.sync;

import static com.melridor.sync.Sync.MAC;
import static com.melridor.sync.Sync.MAC2;
import static com.melridor.sync.Sync.PAIRED;
import static com.melridor.sync.Sync.app;
import static com.melridor.sync.Sync.attach;
import static com.melridor.sync.Sync.bandReportsBattery;
import static com.melridor.sync.Sync.controller;
import static com.melridor.sync.Sync.db;
import static com.melridor.sync.Sync.firmware;
import static com.melridor.sync.Sync.idle;
import static com.melridor.sync.Sync.store;
import static com.melridor.sync.Sync.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cloud.server.AccountServer;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.FitPlusDevice;
import com.melridor.fit.ncsist.R;
import com.melridor.service.GoFITGOLiFENotificationListenerService;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.view.PullToRefresh;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.Charset;
import java.util.Date;

/** H13, D3 with D14, D10 and N3, each from the screen or the system call that starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // Clears any sync still running before this test starts its own.
        controller().stopSync();
        server = Sync.cloud();
    }

    @After
    public void tearDown() {
        Sync.tearDown();
        server.stop();
    }

    // H13: pull to refresh syncs the stored bands one after the other, then shows today again.
    @Test
    public void pullSyncsEachBandThenShowsToday() throws Exception {
        store("MelriDor_CAREX", MAC, PAIRED);
        store("MelriDor_CAREONE", MAC2, "{}");
        // Only the CareX band is kept, since the test answers its battery request itself.
        BleDeviceStandIn band = attach(BleDeviceStandIn.careBand(MAC, "21"), CareXConnection.info);
        attach(BleDeviceStandIn.careOne(MAC2), CareOneConnection.info);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        PullToRefresh pullToRefresh = (PullToRefresh) main.findViewById(R.id.pulltorefresh);
        // Scrolled to the top and then released with ACTION_UP, the pull is complete and starts
        // the sync.
        pullToRefresh.scrollTo(0, 0);
        pullToRefresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        bandReportsBattery(band, 85);
        // The wait needs both the controller idle and the second band uploaded, since the bands
        // sync one after the other.
        waitFor(() -> !controller().isBusy() && db().getDeviceInfo("MelriDor_CAREONE").isUploaded());

        assertEquals("3.00.06", firmware("MelriDor_CAREX"));
        assertEquals("85", db().getDeviceInfo("MelriDor_CAREX").getBatteryLevel());
        assertEquals("4", firmware("MelriDor_CAREONE"));
        assertEquals("85", db().getDeviceInfo("MelriDor_CAREONE").getBatteryLevel());
        // One devices record per band.
        assertEquals(2, server.records(Sync.gid, "devices").size());
        // The date line is checked against the app's own date formatter for today.
        assertEquals(ErrorMessages.formatDate(new Date()), ((TextView) main.findViewById(R.id.txt_time)).getText().toString());
    }

    // D3 and D14: the Sync cell shows the steps in the loading dialog, the band's version and battery
    // reach the cloud, and the row shows them.
    @Test
    public void syncCellReadsTheBandAndTheRowShowsIt() throws Exception {
        store("MelriDor_CAREX", MAC, PAIRED);
        BleDeviceStandIn band = attach(BleDeviceStandIn.careBand(MAC, "21"), CareXConnection.info);
        MainActivity activity = Sync.devicesTab();

        // Cell 0 of row 0 is the band's Sync cell.
        Sync.tapCell(activity, 0, 0);
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // By this point the dialog shows the reading step, the one after connecting.
        assertEquals(app().getString(R.string.sync_status_reading), shadowOf(dialog).getMessage().toString());
        bandReportsBattery(band, 85);
        // Waits for the dialog to close as well as for the controller to go idle.
        waitFor(() -> !dialog.isShowing() && !controller().isBusy());

        JSONObject uploaded = server.records(Sync.gid, "devices").get(0);
        // The uploaded record keeps the version under details.
        assertEquals("3.00.06", uploaded.getJSONObject("details").getString("firmwareVersion"));
        View row = Sync.row(activity, 0);
        // The row shows the battery as the level with a percent sign.
        assertEquals("85%", ((TextView) row.findViewById(R.id.power_number)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.firmware_version)).getText().toString().contains("3.00.06"));
    }

    // D10: the FitPlus Measure cell syncs the scale: it connects, and the device list is stored and uploaded.
    @Test
    public void measureConnectsTheScaleAndUploadsIt() throws Exception {
        store("MelriDor_FitPlus", MAC, "{}");
        attach(BleDeviceStandIn.fit(MAC, true), FitPlusDevice.info);
        MainActivity activity = Sync.devicesTab();

        // Cell 0 of the scale's row is its Measure cell.
        Sync.tapCell(activity, 0, 0);
        waitFor(() -> !controller().isBusy());

        assertTrue(FitPlusDevice.info.isConnected());
        assertTrue(db().getDeviceInfo("MelriDor_FitPlus").isUploaded());
        assertEquals(MAC, server.records(Sync.gid, "devices").get(0).getString("macAddress"));
        // The last dialog shown is closed once the measure sync ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // N3: a posted notification of an app ticked for the band goes to the band as an incoming-event
    // packet; an app left unticked sends nothing.
    @Test
    public void tickedAppNotificationReachesTheBand() {
        store("MelriDor_CAREXe", MAC, PAIRED);
        BleDeviceStandIn band = attach(BleDeviceStandIn.careBand(MAC, "25"), CareXeDevice.info);
        // The address and login bytes are set on the connection and connect is called directly, so
        // the band is linked without any sync.
        CareXeDevice.info.setDeviceAddress(MAC, new byte[]{1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4});
        CareXeDevice.info.connect(true, false);
        idle();
        assertTrue(CareXeDevice.info.isConnected());
        // Only com.example.chat is ticked in the CareXe notification settings.
        app().getSharedPreferences("NotificationForMelriDorCareXe", 0).edit().putBoolean("com.example.chat", true).commit();
        GoFITGOLiFENotificationListenerService service = Robolectric.setupService(GoFITGOLiFENotificationListenerService.class);

        // An unticked app: no 0x2C packet reaches the band.
        service.onNotificationPosted(posted("com.example.other", "Bob", "Hello"));
        idle();
        assertNull(band.writeStartingWith(0x2C));
        service.onNotificationPosted(posted("com.example.chat", "Anna", "Hi!"));
        idle();

        // Byte 1 is the band's session, byte 3 the event kind (3 here, 2 for an SMS below), byte 4
        // the text length: 8 for "Anna\nHi!" (4 + 1 + 3 UTF-8 bytes), starting at byte 5.
        byte[] packet = band.writeStartingWith(0x2C);
        assertEquals(band.session, packet[1]);
        assertEquals(3, packet[3]);
        assertEquals(8, packet[4]);
        assertEquals("Anna\nHi!", new String(packet, 5, 8, Charset.forName("UTF-8")));

        // An SMS goes out with the SMS switch never set (the settings screen shows it on).
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // Making com.example.sms the default SMS package makes its notification count as an SMS.
        service.onNotificationPosted(posted("com.example.sms", "Carl", "Yo"));
        idle();
        assertEquals(2, band.lastWrite()[3]);
    }

    private static StatusBarNotification posted(String packageName, String title, String text) {
        Notification notification = new Notification.Builder(app()).setContentTitle(title).setContentText(text).build();
        // Wraps the notification with the given package as both package and op package, id 1, no
        // tag, for this process's user.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }
}
