/*
 * Runs each connection job of the app's device profiles through that profile's static info
 * connection, with a scripted BleDeviceStandIn peripheral attached under Robolectric. Each test
 * drives the device by queuing its events, then drains the main looper with idle() before it
 * asserts. The assertions check the frames the device received, the broadcasts, notifications,
 * vibrator pattern and stored device records. Most tests go through careXe() or connect(), which
 * record the connection in used so that tearDown closes it. setUp clears the camera and sync
 * state, which the app keeps across tests in one JVM.
 */
package com.melridor.bluetooth.ble;

import static com.melridor.bluetooth.ble.BleDeviceStandIn.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.bluetooth.ble.connection.profile.FitPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch790Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.bluetooth.command.XPro2Commands;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.ui.activity.RemoteCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The connection jobs (N4-N16, N22), each through the connection object the app holds (X.info),
 * against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * Shared by most tests; a test that attaches two devices at once gives the second one a
     * different address.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    /** Saved login code: 01 01, pair time 10000 (LE), code digits 1 2 3 4. */
    private static final byte[] LOGIN = {1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4};

    /**
     * Robolectric's application, used as the context for preferences and system services and to
     * read back sent broadcasts.
     */
    private Application app;
    /**
     * The profile connections are static singletons reused by later tests, so each one opened here
     * must be closed in tearDown or its link would carry over.
     */
    private final List<GattConnectionBase> used = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // App singletons outlive a test in this JVM: no camera open (N5) and no sync running (N12).
        ContractHelper.releaseCamera();
        ContractHelper.getController(null).stopSync();
    }

    @After
    public void tearDown() {
        // Closes every connection registered during the test, including ones registered by hand
        // rather than through connect().
        for (GattConnectionBase connection : used) connection.closeConnection();
        // Undoes the setAppContext calls made by the XPro2 tests, so the scheduler does not keep
        // this test's Application.
        AlarmScheduler.setAppContext(null);
    }

    /**
     * Saves a device record keyed by the MAC with a JSON blob holding a pair code. Handshake tests
     * later read firmwareVersion from that JSON and the battery level from the record, so the
     * record must exist before the connection runs.
     */
    private void storeDevice(String name, String mac) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceName(name);
        info.setMacAddress(mac);
        info.setDeviceJson("{\"pairCode\":\"1234\"}");
        ContractHelper.getInstance(app).updateDevice(info, mac);
    }

    /** Connects as PairingManager does (connect(true, true)): scan, advertisement, link, handshake. */
    private BleDeviceStandIn connect(BleDeviceStandIn device, GattConnectionBase connection, byte[] code) {
        // Registered before anything can fail, so tearDown closes the link even if an assertion
        // below throws.
        used.add(connection);
        // The code is the saved login code handed to the device setup; profiles without a login
        // step pass null.
        device.attach(app, connection, code);
        // With these flags the connection starts by scanning; it only links once the advertisement
        // below arrives.
        assertTrue(connection.connect(true, true));
        // Lets the scan start before the device advertises; without this the advertisement could
        // arrive before anything is listening for it.
        idle();
        // These same bytes are asserted later as the connection's stored broadcast data.
        device.advertise(new byte[]{2, 1, 6});
        // Runs the link and the whole handshake to completion, so callers can assert straight
        // away.
        idle();
        return device;
    }

    /**
     * Stores the record and connects a Care band with the LOGIN code; later tests send frames from
     * the returned band.
     */
    private BleDeviceStandIn careXe() {
        storeDevice("MelriDor_CAREXe", MAC);
        BleDeviceStandIn band = connect(BleDeviceStandIn.careBand(MAC, "25"), CareXeDevice.info, LOGIN);
        assertTrue(CareXeDevice.info.isConnected());
        return band;
    }

    /**
     * Returns the most recent broadcast with the given action, or null if there is none. The loop
     * keeps overwriting found, so when an action was sent twice the last one wins.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /**
     * Lets tests write unsigned bytes such as 0xC1 without casts. Each int keeps only its low 8
     * bits, so 0x1C1 would become 0xC1.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    /**
     * Reads four bytes as an unsigned little-endian int. Each byte is masked to stop sign
     * extension, so bytes 10 27 00 00 give 0x2710 = 10000.
     */
    private static int intLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * optString returns an empty string when the key is missing, so an absent version fails the
     * equality assert instead of throwing.
     */
    private static String firmware(DeviceInfo info) throws Exception {
        return new JSONObject(info.getDeviceJson()).optString("firmwareVersion");
    }

    // N9 (and the Care login handshake): login -> time request -> time -> flag request -> version
    @Test
    public void careBandHandshakeStoresFirmwareVersionAndDropsDuplicateRows() throws Exception {
        // A record with the same name but another MAC exists before the handshake. The test
        // expects only one row afterwards, and it keeps this earlier address.
        storeDevice("MelriDor_CAREXe", "AA:00:00:00:00:02");
        BleDeviceStandIn band = careXe();

        assertArrayEquals(new byte[]{2, 1, 6}, CareXeDevice.info.getBroadcastData());
        // writes holds the frames the band received, in order. Frames after the login must carry
        // the band's session byte in their second position.
        assertArrayEquals(LOGIN, band.writes.get(0));
        assertEquals(0x09, band.writes.get(1)[0]);
        assertEquals(band.session, band.writes.get(1)[1]);
        assertArrayEquals(bytes(0x0D, band.session, 0x01), band.writes.get(2));

        List<DeviceInfo> devices = ContractHelper.getInstance(app).getDevices();
        assertEquals(1, devices.size());
        assertEquals("AA:00:00:00:00:02", devices.get(0).getMacAddress());
        // The version lands in two places: in the device JSON and in a preferences file named
        // after the device.
        assertEquals("3.00.06", firmware(devices.get(0)));
        assertEquals("3.00.06", app.getSharedPreferences("MelriDor_CAREXe", 0).getString("firmwareVersion", null));
    }

    // N4
    @Test
    public void findPhoneVibratesThreeTimes() {
        // The phone has a notification sound to ring with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Connects after the media info is registered, so the ring step finds a playable sound.
        BleDeviceStandIn band = careXe();
        band.notifyApp(bytes(0x36, 0x00, 0x02));

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Three on/off pairs of 400 and 600 ms, which gives the three vibrations the test name
        // counts.
        assertArrayEquals(new long[]{400, 600, 400, 600, 400, 600}, shadowOf(vibrator).getPattern());
    }

    // N4 branch: find-phone switched off in the preferences
    @Test
    public void findPhoneSwitchedOffDoesNothing() {
        // commit() writes synchronously, so the switch is already off before the band sends the
        // frame.
        app.getSharedPreferences("findMyPhone", 0).edit().putBoolean("findMyPhoneOnOff", false).commit();
        BleDeviceStandIn band = careXe();
        band.notifyApp(bytes(0x36, 0x00, 0x02));

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    // N5: app in the background, no camera open
    @Test
    public void remoteShutterInBackgroundShowsCameraNotification() {
        // A fake process list with the app marked cached makes the app look backgrounded, so the
        // shutter frame posts a notification instead of opening a screen.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        BleDeviceStandIn band = careXe();
        band.notifyApp(bytes(0x36, 0x00, 0x01));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the shutter code posts it under.
        Notification notification = shadowOf(manager).getNotification(1025);
        assertNotNull(notification);
        assertEquals(app.getString(com.melridor.fit.ncsist.R.string.String_Notification_Care_Shutter),
                shadowOf(notification).getContentText().toString());

        // The app in the foreground: the camera screen opens.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The importance was changed on the process object already handed to the shadow, so the
        // same frame now finds the app in the foreground.
        band.notifyApp(bytes(0x36, 0x00, 0x01));
        assertEquals(RemoteCamera.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // N6
    @Test
    public void bandMessageShowsNotification() {
        BleDeviceStandIn band = careXe();
        // The bytes after the first two are the text, so 'H','i' becomes the content "Hi".
        band.notifyApp(bytes(0x54, 0x00, 'H', 'i'));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(9487);
        assertEquals("MESSAGE BATTERY", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hi", shadowOf(notification).getContentText().toString());
    }

    // N7
    @Test
    public void batteryNotificationIsStoredAndHandshakeContinues() {
        BleDeviceStandIn band = careXe();
        // The frame arrives on the standard Battery Level characteristic. 0x39 is 57 in decimal,
        // which is stored as the string "57".
        band.notifyApp(BleDeviceStandIn.sig("2a19"), bytes(0x39));

        assertEquals("57", ContractHelper.getInstance(app).getDeviceInfo("MelriDor_CAREXe").getBatteryLevel());
        // After the battery value the connection keeps the handshake going by writing a 0x0C frame
        // with the session byte.
        assertArrayEquals(bytes(0x0C, band.session), band.lastWrite());
        assertArrayEquals(bytes(0x39), lastBroadcast("ACTION_BATTERY_DATA_CARE_Xe").getByteArrayExtra("RECEIVE_RAW_DATA"));
    }

    // N10
    @Test
    public void deviceEndingTheSessionPublishesDisconnect() {
        BleDeviceStandIn band = careXe();
        // Checks that nothing has been published yet, so the later non-null result must come from
        // this frame.
        assertNull(lastBroadcast("ACTION_DISCONNECT_CARE_Xe"));
        band.notifyApp(bytes(0x17));

        assertFalse(CareXeDevice.info.isConnected());
        assertNotNull(lastBroadcast("ACTION_DISCONNECT_CARE_Xe"));
    }

    // Branch: an unknown frame is only published
    @Test
    public void unknownFrameIsPublishedAndIgnored() {
        BleDeviceStandIn band = careXe();
        // Counted first so the test can prove that the unknown frame triggers no reply.
        int writes = band.writes.size();
        band.notifyApp(bytes(0x7F, band.session, 1, 2));

        assertArrayEquals(bytes(0x7F, band.session, 1, 2),
                lastBroadcast("ACTION_DATA_AVAILABLE_CARE_Xe").getByteArrayExtra("RECEIVE_RAW_DATA"));
        assertEquals(writes, band.writes.size());
        assertTrue(CareXeDevice.info.isConnected());
    }

    // Root rule: a lost link is published and, with auto-reconnect, connected again
    @Test
    public void lostLinkIsPublishedAndReconnected() {
        BleDeviceStandIn band = careXe();
        band.dropLink();

        assertFalse(CareXeDevice.info.isConnected());
        assertNotNull(lastBroadcast("ACTION_DISCONNECT_CARE_Xe"));
        // Advancing 3 s lets the reconnect delay run out and a new scan start; the device must
        // then advertise again to be found.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        band.advertise(new byte[]{2, 1, 6});
        idle();
        // Two connects means the first link plus one automatic reconnect.
        assertEquals(2, band.connectCount());
        assertTrue(CareXeDevice.info.isConnected());
    }

    // N8: the 820i asks for the time
    @Test
    public void watchTimeRequestIsAnsweredWithTheTime() {
        // A null code means this watch connects without a login step.
        BleDeviceStandIn watch = connect(BleDeviceStandIn.watch(MAC, "17"), GoWatch820iDevice.info, null);

        assertArrayEquals(bytes(0x00, 0x01), watch.writes.get(0));
        // Finds the first received frame that begins with these bytes, wherever it sits in the
        // order.
        byte[] time = watch.writeStartingWith(0x00, 0x09);
        // The layout is two header bytes, the session byte at index 2, then four bytes of seconds
        // from index 3. The 3700 s tolerance accepts a value up to an hour, plus margin, away from
        // the current epoch seconds.
        assertEquals(7, time.length);
        assertEquals(watch.session, time[2]);
        assertTrue(Math.abs(intLE(time, 3) - System.currentTimeMillis() / 1000) < 3700);
    }

    // N12: a watch that a running sync owns asks for the profile
    @Test
    public void boundWatchRequestsProfile() {
        storeDevice("GoWatch110i", MAC);
        // Starting a sync for this device type binds the watch to that sync. The finally block
        // stops it, because the controller is a shared singleton.
        ContractHelper.getController(null).sync(DeviceType2.GoWatch110i, null);
        try {
            BleDeviceStandIn watch = connect(BleDeviceStandIn.watch(MAC, "19"), GoWatch110iDevice.info, null);
            assertArrayEquals(bytes(0x00, 0x38, 0x00), watch.writes.get(0));
        } finally {
            ContractHelper.getController(null).stopSync();
        }
    }

    // N13
    @Test
    public void xpro2SyncsTimeThenAsksForVersion() throws Exception {
        // The XPro2 connection needs the scheduler's context; tearDown clears it again.
        AlarmScheduler.setAppContext(app);
        BleDeviceStandIn watch = connect(BleDeviceStandIn.xpro2(MAC), GoWatchXPro2Device.info, null);

        // The first frame is 15 bytes long and begins with the 9-character "TIMESYNC," prefix.
        assertEquals(15, watch.writes.get(0).length);
        assertEquals("TIMESYNC,", new String(watch.writes.get(0), 0, 9, "US-ASCII"));
        assertEquals("GETFWV,", new String(watch.writes.get(1), "US-ASCII"));
        // The device's version reply is published under the battery action as UTF-8 text.
        assertEquals("GETFWV,3.00.06",
                new String(lastBroadcast("ACTION_BATTERY_DATA_XPRO2").getByteArrayExtra("RECEIVE_RAW_DATA"), Charset.forName("UTF-8")));
    }

    // N13: the settings go out in ASCII digits whatever the phone's language
    @Test
    public void xpro2SettingsUseAsciiDigits() {
        AlarmScheduler.setAppContext(app);
        BleDeviceStandIn watch = connect(BleDeviceStandIn.xpro2(MAC), GoWatchXPro2Device.info, null);
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests keep the JVM's own default.
        Locale.setDefault(new Locale("ar"));
        try {
            XPro2Commands.sendSettingTriple(DeviceType2.GoWatchXPRO2, 170, 65, 30);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("PS,SET,170|65|30", new String(watch.lastWrite(), Charset.forName("UTF-8")));
    }

    // N8/N12 branch: a watch frame of the header byte alone carries no command and is ignored
    @Test
    public void watchHeaderByteAloneIsIgnored() {
        // Each watch gets its own address so that both connections can be up at once.
        connect(BleDeviceStandIn.watch(MAC, "17"), GoWatch820iDevice.info, null).notifyApp(bytes(0x00));
        connect(BleDeviceStandIn.watch("C0:11:22:33:44:56", "19"), GoWatch110iDevice.info, null).notifyApp(bytes(0x00));
        assertTrue(GoWatch820iDevice.info.isConnected() && GoWatch110iDevice.info.isConnected());
    }

    // N14: Fit sends the time, then its one-byte notifications are put back together
    @Test
    public void fitSendsTimeAndReassemblesPackets() {
        // The false flag asks for the plain Fit device; fitPlusAnnouncesConnection passes true.
        BleDeviceStandIn fit = connect(BleDeviceStandIn.fit(MAC, false), FitDevice.info, null);

        byte[] time = fit.writes.get(0);
        assertEquals(0x77, time[0]);
        assertEquals(0x74, time[1]);
        // Here the tolerance is 5 s, so the Fit time must be close to the plain epoch seconds.
        assertTrue(Math.abs(intLE(time, 3) - System.currentTimeMillis() / 1000) < 5);

        byte[] packet = bytes(0x64, 0x73, 1, 2, 3, 4, 5, 6, 7, 8);
        // Each byte arrives as its own notification, and the connection publishes the packet once
        // it is complete. The second, shorter packet shows that the buffer starts fresh after each
        // one.
        for (byte b : packet) fit.notifyApp(new byte[]{b});
        assertArrayEquals(packet, lastBroadcast("ACTION_DATA_AVAILABLE_FIT").getByteArrayExtra("RECEIVE_RAW_DATA"));
        packet = bytes(0x61, 9, 8, 7);
        for (byte b : packet) fit.notifyApp(new byte[]{b});
        assertArrayEquals(packet, lastBroadcast("ACTION_DATA_AVAILABLE_FIT").getByteArrayExtra("RECEIVE_RAW_DATA"));
    }

    // N14: the Fit sequence number runs from 1 to 250 and starts again at 1, never 0
    @Test
    public void fitSequenceNeverSendsZero() {
        // 300 rounds is more than 250, so the wrap back to 1 happens at least once while being
        // checked.
        for (int i = 0; i < 300; i++) {
            FitDevice.info.advanceSequence();
            assertTrue(FitDevice.info.getSequence() != 0);
        }
    }

    // N14: FitPlus announces the connection
    @Test
    public void fitPlusAnnouncesConnection() {
        connect(BleDeviceStandIn.fit(MAC, true), FitPlusDevice.info, null);
        assertNotNull(lastBroadcast("ACTION_CONNECT_FIT_PLUS"));
    }

    // N15 and N22 (gatt.SimpleConnection: indication + 2 notifications, ready after the 3rd CCCD)
    @Test
    public void goWatch790HandshakeStoresVersion() throws Exception {
        storeDevice("GoWatch790", MAC);
        BleDeviceStandIn watch = connect(BleDeviceStandIn.goWatch790(MAC), GoWatch790Device.info, null);

        // The first write, 02 00, is the standard BLE client configuration value that turns on
        // indications.
        assertEquals(3, watch.descriptorWrites.size());
        assertArrayEquals(bytes(0x02, 0x00), watch.descriptorWrites.get(0));
        assertEquals(0x09, watch.writes.get(0)[0]);
        assertArrayEquals(bytes(0x0D, 0x01), watch.writes.get(1));
        assertEquals("3.00.06", firmware(ContractHelper.getInstance(app).getDeviceInfo("GoWatch790")));
    }

    // N15 and N16 at once: each gatt.SimpleConnection counts its own CCCD steps
    @Test
    public void goWatch790AndCareOneGetReadyTogether() {
        BleDeviceStandIn watch = BleDeviceStandIn.goWatch790(MAC);
        BleDeviceStandIn band = BleDeviceStandIn.careOne("C0:11:22:33:44:56");
        // Delaying descriptor replies makes the two connections' CCCD steps overlap. A count
        // shared between the two would then make one of them ready at the wrong step.
        watch.slowDescriptors = band.slowDescriptors = true;
        watch.attach(app, GoWatch790Device.info, null);
        band.attach(app, CareOneConnection.info, null);
        // Registered by hand because these connections bypass connect(), so tearDown still closes
        // them.
        used.add(GoWatch790Device.info);
        used.add(CareOneConnection.info);
        // These calls connect without any advertisement being sent, unlike connect(true, true).
        GoWatch790Device.info.connect(false, false);
        CareOneConnection.info.connect(false, false);
        idle();

        assertEquals(3, watch.descriptorWrites.size());
        assertEquals(3, band.descriptorWrites.size());
        assertTrue(GoWatch790Device.info.isConnected() && CareOneConnection.info.isConnected());
    }

    // N16
    @Test
    public void careOneBindsStoresStatusAndSyncsTime() throws Exception {
        storeDevice("MelriDor_CAREONE", MAC);
        BleDeviceStandIn band = connect(BleDeviceStandIn.careOne(MAC), CareOneConnection.info, null);

        // The band receives these two frames first, before the time frame at index 2.
        assertArrayEquals(bytes(0x04, 0x01, 0x05), band.writes.get(0));
        assertArrayEquals(bytes(0x04, 0x02, 0x06), band.writes.get(1));
        DeviceInfo info = ContractHelper.getInstance(app).getDeviceInfo("MelriDor_CAREONE");
        assertEquals("4", firmware(info));
        assertEquals("85", info.getBatteryLevel());
        byte[] time = band.writes.get(2);
        // The time frame is 11 bytes long and starts with 0x03 0x01.
        assertEquals(11, time.length);
        assertEquals(0x03, time[0]);
        assertEquals(0x01, time[1]);
    }
}
