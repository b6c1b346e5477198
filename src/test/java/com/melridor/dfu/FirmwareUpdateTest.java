/*
 * Robolectric tests drive each firmware update path. An update begins either by clicking the
 * button on the update screen, which is opened with version extras, or by calling
 * DfuController.start. Robolectric only records the services the app starts and stops, so
 * runServices creates and destroys them itself, and run moves time forward by alternating that
 * with one-second steps of the main looper. Results are read from the image the attached device
 * received, the listener's event log, the error codes broadcast locally, the screen's progress bar
 * and dialog, and the version written back into the stored device JSON. tearDown destroys the
 * remaining services and resets the static connection objects and BandSdk so that no state carries
 * over into the next test.
 */
package com.melridor.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.pairing.DfuController;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.firmware.callback.FirmwareUpdateCallbacks;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.FirmwareUpdateActivity;
import com.melridor.ui.activity.WebViewActivity;
import com.xiaoqu.aceband.sdk.BandSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The firmware update jobs (U1-U10): FirmwareUpdateActivity as DeviceListAdapter opens it, or
 * DfuController as its callers use it, with the device stand-in answering each update step.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * The same address is used for the stored device, the attached band or bootloader and the
     * device address the recover test expects in the started intent.
     */
    private static final String MAC = "DF:00:00:00:00:01";
    /** Login that v20160706 builds from pairTime 10000 and pairCode 1234. */
    private static final byte[] LOGIN = {1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4};

    private Application app;
    /** The update services running, by class: the test plays the system's part for them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The listener appends one string per callback in call order, so tests can compare the whole
     * log (for example "[error 28, error 28]" after two failed starts) or only its last entry.
     */
    private final List<String> events = new ArrayList<>();
    private final FirmwareUpdateCallbacks.Listener listener = new FirmwareUpdateCallbacks.Listener() {
        public void onProgress(int percent) { events.add("progress " + percent); }
        public void onCompleted() { events.add("completed"); }
        public void onError(int code) { events.add("error " + code); }
        public void onErrorWithMessage(int code, String message) { events.add("error " + code + " " + message); }
    };
    /**
     * Counts every service start made by runServices during one test; it is both the start id
     * given to startCommand and the total that the retry test checks against 24.
     */
    private int starts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Services still registered get onDestroy before the shared connections below are closed.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        // CareConnection.info, CareXConnection.info and CareXeDevice.info are static fields, so
        // they keep their connection and address across tests unless they are closed and cleared
        // here.
        CareConnection.info.closeConnection();
        CareXConnection.info.closeConnection();
        CareXConnection.info.setDeviceAddress(null, null);
        CareXeDevice.info.closeConnection();
        CareXeDevice.info.setDeviceAddress(null, null);
        BandSdk.unbind();
        // Nulling the static band after unbind means the next test sees no bound band unless it
        // sets one itself, as the Care 2 HR test does.
        BandSdk.band = null;
    }

    /**
     * Saves a device under MAC whose JSON carries the pair code, pair time and current firmware
     * version; storedVersion reads the same JSON back to see what version the update wrote.
     */
    private void storeDevice(String name, String firmwareVersion) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceName(name);
        info.setMacAddress(MAC);
        info.setDeviceJson("{\"pairCode\":\"1234\",\"pairTime\":\"10000\",\"firmwareVersion\":\"" + firmwareVersion + "\"}");
        ContractHelper.getInstance(app).updateDevice(info, MAC);
    }

    private String storedVersion(String name) throws Exception {
        // optString gives "" when the key is absent, so a missing version fails the equality check
        // instead of throwing.
        return new JSONObject(ContractHelper.getInstance(app).getDeviceInfo(name).getDeviceJson()).optString("firmwareVersion");
    }

    /** Starts each update service the app started and destroys each one it stopped. */
    private void runServices() throws Exception {
        Intent intent;
        // Stops are handled before starts. A service that was stopped and then started again in
        // the same step is destroyed first and then replaced by its new instance, and is not left
        // running as the old instance.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            // A stop for a service that this map never built is skipped.
            if (service != null) service.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            starts++;
            // Creates the service with the recorded intent, runs onCreate and then onStartCommand
            // with flags 0 and the running start count as its id, and keeps the controller under
            // the class name.
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, starts));
        }
    }

    /** Lets seconds pass on the main looper's clock, one at a time, with the services run. */
    private void run(int seconds) throws Exception {
        // For run(3) the loop runs services and then advances one second, three times over, and
        // the final call below creates any service that was started during the last second before
        // the test makes its assertions.
        for (int i = 0; i < seconds; i++) {
            runServices();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        runServices();
    }

    private FirmwareUpdateActivity openScreen(String deviceName) {
        // Current version 3.00.05 and new version 3.00.06; U1 reads the new version back, and U9
        // expects the change-log address to be loaded.
        Intent intent = new Intent(app, FirmwareUpdateActivity.class)
                .putExtra("Number", "3.00.05").putExtra("NewNumber", "3.00.06")
                .putExtra("ChangeLog", "http://127.0.0.1/log").putExtra("DeviceName", deviceName);
        // setup takes the activity through create, start and resume, so its views exist and can be
        // clicked.
        return Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
    }

    private static int visibility(FirmwareUpdateActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails with an assertion, not a NullPointerException, when no dialog was shown.
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    private static String imageOf(String name) {
        // Left-justifies the name in 32 characters: "MelriDor_CARE_2.01.04" has 21 characters, so
        // 11 spaces follow it. Tests compare this with the received image bytes read as US-ASCII.
        return String.format("%-32s", name);
    }

    /** The codes v20160706 broadcasts as errors from now on. */
    private List<Integer> dfuErrors() {
        final List<Integer> errors = new ArrayList<>();
        // The receiver must be registered before the update starts so that early error broadcasts
        // are not lost; each broadcast adds its code to the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as 0.
                errors.add(intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0));
            }
        }, new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR"));
        return errors;
    }

    // U1: a band gets the update button, a watch the tip and change log
    @Test
    public void screenOffersTheUpdateForBandsOnly() {
        FirmwareUpdateActivity band = openScreen("MelriDor_CAREXe");
        assertEquals(View.VISIBLE, visibility(band, R.id.btn_begin));
        assertEquals(View.GONE, visibility(band, R.id.change_log));
        assertEquals("3.00.06", ((TextView) band.findViewById(R.id.new_version)).getText().toString());

        // The device name shown is the String_GoWatch_X_PRO string resource, not the raw device
        // name.
        FirmwareUpdateActivity watch = openScreen("GoWatchXPRO");
        assertEquals(View.GONE, visibility(watch, R.id.btn_begin));
        assertEquals(View.VISIBLE, visibility(watch, R.id.watch_tip));
        assertEquals(app.getString(R.string.String_GoWatch_X_PRO), ((TextView) watch.findViewById(R.id.device_name)).getText().toString());
    }

    // U2, U3: Care Xe over its own command channel, through the screen; the band restarts at the end
    @Test
    public void careXeUpdateRunsToSuccessAndStoresTheNewVersion() throws Exception {
        storeDevice("MelriDor_CAREXe", "3.00.05");
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "25");
        // The band reports the stored version, the same one the screen was given as current.
        band.version = "3.00.05";
        band.attach(app, CareXeDevice.info, LOGIN);
        FirmwareUpdateActivity screen = openScreen("MelriDor_CAREXe");
        List<Integer> errors = dfuErrors();

        screen.findViewById(R.id.btn_begin).performClick();
        // Five seconds with services run each second let the update service start, send the image
        // and finish.
        run(5);

        // The image name joins the device name with the new version from the screen's extras.
        assertEquals(imageOf("MelriDor_CAREXe_3.00.06"), band.image.toString("US-ASCII"));
        assertEquals("[]", errors.toString());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(app.getString(R.string.String_Device_DFU_Update_Success), dialogMessage());
        assertEquals("3.00.06", storedVersion("MelriDor_CAREXe"));
    }

    // U4: a CARE band is asked into its bootloader, then updated by the legacy service
    @Test
    public void careBandIsUpdatedInItsBootloader() throws Exception {
        storeDevice("MelriDor_CARE", "2.01.03");
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "15");
        band.attach(app, CareConnection.info, LOGIN);
        // The connection is opened and given a second to log in before DfuController starts, as
        // the assertion below checks.
        CareConnection.info.connect(false, false);
        run(1);
        assertTrue(CareConnection.info.isConnected());

        new DfuController(app, DfuController.DeviceType.MelriDorCare).start(listener);
        // Runs only the tasks due now, without moving the clock, so the write to the band can be
        // checked before any service runs.
        ShadowLooper.idleMainLooper();
        assertNotNull(band.writeStartingWith(0x33));
        // The bootloader is attached only after the band has received that write, so the service
        // that runs next finds the bootloader at the same address.
        BleDeviceStandIn bootloader = BleDeviceStandIn.bootloader(MAC);
        bootloader.attach(app);
        run(5);

        // 2.01.04 is the stored 2.01.03 with the last part raised by one.
        assertEquals(imageOf("MelriDor_CARE_2.01.04"), bootloader.image.toString("US-ASCII"));
        // completed must be the final event, and a progress of 100 must have been reported at some
        // point before it.
        assertEquals("completed", events.get(events.size() - 1));
        assertTrue(events.contains("progress 100"));
    }

    // U5: the Care One's .zip goes to the v20150126 service
    @Test
    public void careOneIsUpdatedFromItsZip() throws Exception {
        storeDevice("MelriDor_CAREONE", "3");
        BleDeviceStandIn bootloader = BleDeviceStandIn.bootloader(MAC);
        bootloader.attach(app);
        FirmwareUpdateActivity screen = openScreen("MelriDor_CAREONE");

        screen.findViewById(R.id.btn_begin).performClick();
        // The clock moves without runServices, so the started service is still queued;
        // peekNextStartedService reads it without removing it, and run(3) then starts it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(com.melridor.service.dfu.v20150126.dfu.DfuService.class.getName(), started.getComponent().getClassName());
        // The file name carries version 4, one above the stored "3".
        assertTrue(started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH").endsWith("/MelriDor_CAREONE_4.zip"));
        run(3);

        assertEquals(imageOf("MelriDor_CAREONE_4"), bootloader.image.toString("US-ASCII"));
        assertEquals(app.getString(R.string.String_Device_DFU_Update_Success), dialogMessage());
        assertEquals("4", storedVersion("MelriDor_CAREONE"));
    }

    // U6: the Care 2 HR through the vendor library's OTA
    @Test
    public void care2HrIsUpdatedByTheVendorOta() throws Exception {
        storeDevice("MelriDor_CARE2", "148");
        // The vendor library is given a band at MAC, then bound and connected through
        // BleConnectionHelper, and gets one second to connect before the screen opens.
        BandSdk.band = new BandSdk.Band(MAC);
        BleConnectionHelper.init(app);
        BleConnectionHelper.bindDevice(MAC, "MelriDor_CARE2");
        BleConnectionHelper.connectBindDevice();
        run(1);
        FirmwareUpdateActivity screen = openScreen("MelriDor_CARE2");

        screen.findViewById(R.id.btn_begin).performClick();
        run(3);

        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(app.getString(R.string.String_Device_DFU_Update_Success), dialogMessage());
        // 149 is the stored 148 plus one.
        assertEquals("149", storedVersion("MelriDor_CARE2"));
    }

    // U7: Recover finds a CARE X advertising as MTK4 and starts the legacy service for it
    @Test
    public void recoverFindsABandInItsBootloader() throws Exception {
        BleDeviceStandIn bootloader = BleDeviceStandIn.bootloader(MAC);
        bootloader.attach(app);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The remote device is given the advertised name MTK4 through its shadow before the
        // recover scan starts.
        shadowOf(adapter.getRemoteDevice(MAC)).setName("MTK4");

        new DfuController(app, DfuController.DeviceType.Recover).start(listener);
        bootloader.advertise(new byte[]{2, 1, 6});
        // Services are not run here, so only the queued start request is inspected.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(com.melridor.service.dfu.v20140707.DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        // The recovered device is given version 2.02.05 as a .hex file.
        assertTrue(started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH").endsWith("/MelriDor_CAREX_2.02.05.hex"));
    }

    // U8: no stored device, or no device in recovery within 8 s -> 28
    @Test
    public void noDeviceToUpdateIsError28() {
        // The first start has no stored device at all; the adapter is enabled only before the
        // second, so that one scans for a device in recovery and runs out after the 8 seconds
        // below.
        new DfuController(app, DfuController.DeviceType.MelriDorCareXz).start(listener);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        new DfuController(app, DfuController.DeviceType.Recover).start(listener);
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("[error 28, error 28]", events.toString());
    }

    // U8: a CARE X whose stored details don't read is updated as one of unknown version
    @Test
    public void careXWithUnreadableDetailsGetsTheLegacyUpdate() {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceName("MelriDor_CAREX");
        info.setMacAddress(MAC);
        // An empty JSON string stands for details that cannot be parsed.
        info.setDeviceJson("");
        ContractHelper.getInstance(app).updateDevice(info, MAC);

        new DfuController(app, DfuController.DeviceType.MelriDorCareX).start(listener);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(com.melridor.service.dfu.v20140707.DfuService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    // U8: a CARE X (new protocol) that never answers: 5 restarts and 3 more rounds, then 31
    @Test
    public void bandThatNeverAnswersIsRetriedThenFails() throws Exception {
        storeDevice("MelriDor_CAREX", "2.02.01");
        // The address is set but no device is attached, so no write to it is ever answered.
        CareXConnection.info.setDeviceAddress(MAC, null);

        new DfuController(app, DfuController.DeviceType.MelriDorCareX).start(listener);
        // 24 × 33 = 792 seconds, run one at a time so every retry timer fires and each restarted
        // service is created.
        run(24 * 33);

        assertEquals(24, starts);
        assertEquals("error 31", events.get(events.size() - 1));
        // The final failure is reported exactly once, not once per round.
        assertEquals(1, Collections.frequency(events, "error 31"));
    }

    // U9: the change log opens in WebViewActivity
    @Test
    public void changeLogOpensInAWebView() {
        openScreen("GoWatch820i").findViewById(R.id.change_log).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/log", shadowOf(view).getLastLoadedUrl());
    }

    // U10: v20160706 started with a missing file reports 0x101 and leaves the band alone;
    // isDfuRunning while it runs
    @Test
    public void missingImageIsReportedAsError0x101() {
        storeDevice("MelriDor_CAREXe", "3.00.05");
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "25");
        band.attach(app, CareXeDevice.info, LOGIN);
        List<Integer> errors = dfuErrors();
        // The file path points into a directory that does not exist, so the image cannot be read.
        Intent intent = new Intent(app, com.melridor.service.dfu.v20160706.DfuService.class)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXe")
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", "/nowhere/MelriDor_CAREXe_3.00.06.hex");

        ServiceController<com.melridor.service.dfu.v20160706.DfuService> service =
                Robolectric.buildService(com.melridor.service.dfu.v20160706.DfuService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds after starting, the update is still marked as running and nothing has been
        // written to the band.
        assertTrue(AppState.isDfuRunning);
        assertTrue(band.writes.isEmpty());
        service.destroy();

        // 257 is 0x101, and only that one error was broadcast.
        assertEquals("[257]", errors.toString());
        // Destroying the service clears the running flag.
        assertEquals(false, AppState.isDfuRunning);
    }
}
