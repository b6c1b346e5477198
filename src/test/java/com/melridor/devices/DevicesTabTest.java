/*
 * Robolectric tests of the Devices tab in MainActivity. Each test stores paired devices through
 * the Devices helpers, sometimes connects a BleDeviceStandIn band over the shared
 * CareXConnection.info, and opens the tab. It then taps row cells and checks row texts, started
 * intents, toasts and dialogs, the frames the band received, and the requests an AccountServer
 * from Devices.cloud() saw. The controller from ContractHelper.getController(null) and
 * CareXConnection.info are static and shared between tests, so tearDown stops any sync and closes
 * the connection after each test. Tests that start a server stop it in a finally block, so a
 * failed assertion does not leave it running.
 */
package com.melridor.devices;

import static com.melridor.devices.Devices.cells;
import static com.melridor.devices.Devices.db;
import static com.melridor.devices.Devices.devicesTab;
import static com.melridor.devices.Devices.idle;
import static com.melridor.devices.Devices.row;
import static com.melridor.devices.Devices.store;
import static com.melridor.devices.Devices.tapCell;
import static com.melridor.devices.Devices.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.LinearLayout;

import com.cloud.server.AccountServer;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.database.entity.DeviceSettings;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.BandHelpActivity;
import com.melridor.ui.activity.ClockActivity;
import com.melridor.ui.activity.DeviceSetActivity;
import com.melridor.ui.activity.FirmwareUpdateActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.NotificationSetActivity;
import com.melridor.ui.activity.SelectDeviceActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.adapter.DeviceListAdapter;
import com.melridor.ui.util.DeviceSyncHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Devices tab (D1-D15): the rows of the paired devices and what each action cell does.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTabTest {

    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * Stored device info for the CAREX row; its serialNumber and firmwareVersion come back in the
     * row as "Serial: A1B2C3" and "Firmware: 2.03.01".
     */
    private static final String CAREX = "{\"serialNumber\":\"A1B2C3\",\"firmwareVersion\":\"2.03.01\",\"pairCode\":\"1234\",\"pairTime\":\"10000\"}";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts from Devices.noCloud(); tests that need server
        // answers start their own server with Devices.cloud().
        Devices.noCloud();
    }

    @After
    public void tearDown() {
        // The controller is shared, so a sync left running, as busyWhileSyncingRefusesActions
        // leaves one, would otherwise still be busy in the next test.
        ContractHelper.getController(null).stopSync();
        // Closing the shared connection lets the next connectCareX start disconnected, where its
        // connect(true, false) assertion expects true.
        CareXConnection.info.closeConnection();
    }

    /** The CAREX band stand-in, connected as the app connects a paired band. */
    private BleDeviceStandIn connectCareX() {
        // The band's address equals MAC, so the connection matches the row stored under MAC.
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "21");
        // Equal to the firmware in CAREX, so the row still reads "Firmware: 2.03.01" after a sync
        // has read the band.
        band.version = "2.03.01";
        band.attach(Devices.context(), CareXConnection.info, new byte[]{1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4});
        // connect only starts the connection; the idle() that follows runs the queued work before
        // isConnected is checked.
        assertTrue(CareXConnection.info.connect(true, false));
        idle();
        assertTrue(CareXConnection.info.isConnected());
        return band;
    }

    // D1, D2: a connected CAREX with serial, firmware and battery, and its seven action cells.
    @Test
    public void listsPairedDeviceWithItsActions() {
        // store takes the device name, address, info JSON and battery level; "57" is shown as
        // "57%".
        store("MelriDor_CAREX", MAC, CAREX, "57");
        connectCareX();
        // The tab is opened after store and connect so its rows are built from what is already
        // stored.
        MainActivity activity = devicesTab();

        View row = row(activity, 0);
        assertEquals("MelriDor CARE X", text(row, R.id.device_name));
        assertEquals("Connected", text(row, R.id.isConnect));
        assertEquals("Serial: A1B2C3", text(row, R.id.s_number));
        assertEquals("Firmware: 2.03.01", text(row, R.id.firmware_version));
        assertEquals("57%", text(row, R.id.power_number));
        // cells joins a row's cell labels with commas; this connected 2.03.01 band has seven, one
        // more than the 2.02.05 row in the next test, which lacks Find my care.
        assertEquals("Sync,Alarm,Notifications,Settings,Help,WeChat,Find my care", cells(activity, 0));
    }

    // D2: the cells follow the model and its firmware.
    @Test
    public void actionCellsFollowModelAndFirmware() {
        // Four devices are stored under three names and the list has three rows, so both CAREX
        // entries make one row.
        store("MelriDor_CAREX", "C0:11:22:33:44:00", "{\"firmwareVersion\":\"2.02.05\"}", "50"); // paired before under another address
        store("MelriDor_CAREX", MAC, "{\"firmwareVersion\":\"2.02.05\"}", "50");
        store("MelriDor_CAREONE", "C0:11:22:33:44:56", "{\"firmwareVersion\":\"4\"}", "50");
        store("MelriDor_FitPlus", "C0:11:22:33:44:57", "{}", "0");
        MainActivity activity = devicesTab();

        assertEquals(3, Devices.list(activity).getAdapter().getCount());
        // Row order here is CAREX, CAREONE, FitPlus, matching the order of the store calls for the
        // distinct names.
        assertEquals("Sync,Alarm,Notifications,Settings,Help,WeChat", cells(activity, 0));
        assertEquals("Sync,Alarm,Settings,Calls", cells(activity, 1));
        assertEquals("Measure", cells(activity, 2));
        // The FitPlus info "{}" has no serialNumber, and its serial line is GONE rather than
        // showing an empty value.
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.s_number).getVisibility());
    }

    // D3, D14: Sync reads the band with the dialog showing each step, then the row shows what it read.
    @Test
    public void syncShowsStepsAndRefreshesTheRow() throws Exception {
        AccountServer server = Devices.cloud();
        try {
            store("MelriDor_CAREX", MAC, CAREX, "57");
            BleDeviceStandIn band = connectCareX();
            final MainActivity activity = devicesTab();

            // tapCell takes the row and the cell index; cell 0 is Sync, which hands the controller
            // the CAREX device type.
            tapCell(activity, 0, 0);
            assertEquals(DeviceType2.MelriDorCareX, ContractHelper.getController(null).getDeviceType());
            assertEquals("Reading the device…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            // The band notifies the value 80 on the 2a19 characteristic, which the row later shows
            // as "80%".
            band.notifyApp(BleDeviceStandIn.sig("2a19"), new byte[]{80});
            // waitFor polls until the sync ends; the idle() after it runs the posted UI work that
            // rebinds the row.
            Devices.waitFor(() -> !ContractHelper.getController(null).isBusy());
            idle();
            assertEquals("80%", text(row(activity, 0), R.id.power_number));
            assertEquals("Firmware: 2.03.01", text(row(activity, 0), R.id.firmware_version));

            // The band is read and stored, but its upload fails: the result dialog, and the row shows what was read.
            server.failNext("members/devices", 500);
            // The server fails the next members/devices request with 500, so this sync reads the
            // band but cannot upload.
            tapCell(activity, 0, 0);
            band.notifyApp(BleDeviceStandIn.sig("2a19"), new byte[]{66});
            Devices.waitFor(() -> !ContractHelper.getController(null).isBusy());
            idle();
            // Even with the upload failed, the row shows the newly read 66 rather than the 80 from
            // before.
            assertEquals("Sync finished: 1 succeeded, 1 failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("66%", text(row(activity, 0), R.id.power_number));
        } finally {
            server.stop();
        }
    }

    // Branch: while a sync runs, the cells are refused with the state message.
    @Test
    public void busyWhileSyncingRefusesActions() {
        // No band is connected here, and after the tap the controller stays busy for the rest of
        // the test; tearDown's stopSync ends it.
        store("MelriDor_CAREX", MAC, CAREX, "57");
        MainActivity activity = devicesTab();
        tapCell(activity, 0, 0);
        assertTrue(ContractHelper.getController(null).isBusy());

        // Cells 1 (Alarm) and 3 (Settings) while busy: neither may start a screen, and the toast
        // is the message for STATE_SYNCING.
        tapCell(activity, 0, 1);
        tapCell(activity, 0, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(ContractHelper.getStateMessage(activity, DeviceSyncHelper.STATE_SYNCING), ShadowToast.getTextOfLatestToast());
    }

    // D4-D8: Alarm, Notifications, Settings, Help and WeChat open their screens for the device.
    @Test
    public void cellsOpenTheirScreens() {
        store("MelriDor_CAREX", MAC, CAREX, "57");
        MainActivity activity = devicesTab();
        // In the order of cells 1 to 5; Sync (0) and Find my care (6) are left out.
        Class<?>[] screens = {ClockActivity.class, NotificationSetActivity.class, DeviceSetActivity.class,
                BandHelpActivity.class, WeChatImgActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tapCell(activity, 0, i + 1);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Every screen gets the stored device name as the DeviceName extra.
            assertEquals("MelriDor_CAREX", started.getStringExtra("DeviceName"));
        }
    }

    // D9: Find my care makes the connected band vibrate as its settings say.
    @Test
    public void findMyCareVibratesTheBand() {
        store("MelriDor_CAREX", MAC, CAREX, "57");
        // The settings are saved under the device name before the tab opens; findMyCare holds on,
        // 5 seconds and repeat.
        db().saveDeviceSettings(new DeviceSettings("MelriDor_CAREX",
                "{\"findMyCare\":{\"vibrationOnOff\":true,\"vibrationSecond\":5,\"vibrationRepeat\":true}}"));
        BleDeviceStandIn band = connectCareX();
        MainActivity activity = devicesTab();

        // Cell 6 is Find my care.
        tapCell(activity, 0, 6);
        idle();
        // writeStartingWith finds the band's received write whose first byte is 0x30; it gives
        // null when there is none, as the next test relies on.
        byte[] frame = band.writeStartingWith(0x30);
        // frame[1] is copied from the written frame, so that byte is not checked; the bytes 1, 5
        // and 1 follow vibrationOnOff true, vibrationSecond 5 and vibrationRepeat true.
        assertArrayEquals(new byte[]{0x30, frame[1], 1, 5, 1}, frame);
    }

    // Branch: Find my care switched off asks to open Help; a band that is not connected gets a toast.
    @Test
    public void findMyCareOffOrDisconnected() {
        store("MelriDor_CAREX", MAC, CAREX, "57");
        MainActivity activity = devicesTab();
        // With no band connected, the tap only gives the toast, and the settings are not consulted
        // yet.
        tapCell(activity, 0, 6);
        assertEquals("Connect the band to the app first.", ShadowToast.getTextOfLatestToast());

        // Now switched off and connected, the tap must not write a 0x30 frame, and it asks through
        // a dialog instead.
        db().saveDeviceSettings(new DeviceSettings("MelriDor_CAREX", "{\"findMyCare\":{\"vibrationOnOff\":false}}"));
        BleDeviceStandIn band = connectCareX();
        tapCell(activity, 0, 6);
        assertNull(band.writeStartingWith(0x30));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.String_Function_Current_Disable), shadowOf(dialog).getMessage().toString());
        // The positive button of that dialog opens the Help screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BandHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // D10: the FitPlus Measure cell syncs the scale.
    @Test
    public void measureSyncsTheScale() {
        // A FitPlus row has Measure as its only cell, at index 0.
        store("MelriDor_FitPlus", MAC, "{}", "0");
        MainActivity activity = devicesTab();
        tapCell(activity, 0, 0);
        assertEquals(DeviceType2.MelriDorFitPlus, ContractHelper.getController(null).getDeviceType());
    }

    // D11, D12: the latest firmware shows the update button, which opens the update screen.
    @Test
    public void newerFirmwareOffersTheUpdate() throws Exception {
        AccountServer server = Devices.cloud();
        try {
            // The server knows 2.03.01 for CAREX, newer than the stored 2.02.05; the last two
            // values are the date and the change-log link.
            server.setFirmware("MelriDor_CAREX", "2.03.01", "2016-07-06", "https://h/log");
            store("MelriDor_CAREX", MAC, "{\"firmwareVersion\":\"2.02.05\"}", "57");
            final MainActivity activity = devicesTab();
            // The update button only turns VISIBLE once the firmware lookup has answered, so the
            // test waits for it.
            final View update = row(activity, 0).findViewById(R.id.update);
            Devices.waitFor(() -> update.getVisibility() == View.VISIBLE);

            update.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(FirmwareUpdateActivity.class.getName(), started.getComponent().getClassName());
            // Number is the stored version, NewNumber and ChangeLog come from the server's answer.
            assertEquals("2.02.05", started.getStringExtra("Number"));
            assertEquals("2.03.01", started.getStringExtra("NewNumber"));
            assertEquals("https://h/log", started.getStringExtra("ChangeLog"));
            assertEquals("MelriDor_CAREX", started.getStringExtra("DeviceName"));
        } finally {
            server.stop();
        }
    }

    /**
     * The number of requests the server received whose path contains "/firmware/", that is, how
     * many lookups reached it.
     */
    private static int firmwareLookups(AccountServer server) {
        int count = 0;
        for (String request : server.requests()) {
            count += request.contains("/firmware/") ? 1 : 0;
        }
        return count;
    }

    // D11: the rows' lookups run one at a time, each bound row's once, after a failed one as after an answered one.
    @Test
    public void firmwareLookupsRunOneAtATime() throws Exception {
        AccountServer server = Devices.cloud();
        try {
            server.setFirmware("MelriDor_CAREX", "2.03.01", "2016-07-06", "https://h/log");
            // The first firmware lookup to reach the server fails with 500.
            server.failNext("/firmware/", 500);
            store("MelriDor_CAREX", MAC, "{\"firmwareVersion\":\"2.02.05\"}", "57");
            // Both rows hold the same device, so both lookups go to the same firmware path and the
            // count covers both.
            com.melridor.ui.model.DeviceInfo band = new com.melridor.ui.model.DeviceInfo("MelriDor_CAREX", "2.02.05", "", 57, true, false, false);
            DeviceListAdapter adapter = new DeviceListAdapter(Arrays.asList(band, band), Robolectric.setupActivity(Activity.class), null);
            // Binding row 0 starts its lookup, which gets the 500; binding row 1 asks for the
            // second one.
            adapter.getView(0, null, null);
            final View second = adapter.getView(1, null, null).findViewById(R.id.update);
            // Polls up to 500 times with 10 ms sleeps, about 5 seconds, until the second lookup
            // has reached the server after the first failed.
            for (int i = 0; i < 500 && firmwareLookups(server) < 2; i++) {
                Thread.sleep(10);
            }
            // Bound again while the second row's lookup runs after the first one's failed.
            adapter.getView(0, null, null);
            // Row 1's button appears once its lookup is answered, while the rebound row 0 waits
            // for its turn.
            Devices.waitFor(() -> second.getVisibility() == View.VISIBLE);
            // Bound again while the first row's runs after the second one's answer.
            final View last = adapter.getView(1, null, null).findViewById(R.id.update);
            // Once the button appears, the rebound row 0 has been looked up after row 1's answer,
            // and the rebound row 1 has been looked up as well.
            Devices.waitFor(() -> last.getVisibility() == View.VISIBLE);
            // Four lookups: row 0 failed, row 1 answered, then row 0 and row 1 once more, one for
            // each time a row was bound.
            assertEquals(4, firmwareLookups(server));
        } finally {
            server.stop();
        }
    }

    // D13: a swipe on a row offers Remove; confirming deletes every row of the device on the server, then here.
    @Test
    public void swipeRemovesTheDevice() throws Exception {
        AccountServer server = Devices.cloud();
        try {
            // Two CAREX entries under two addresses make a single row, but removing it must delete
            // both.
            store("MelriDor_CAREX", "C0:11:22:33:44:00", CAREX, "33"); // paired before under another address
            store("MelriDor_CAREX", MAC, CAREX, "57");
            final MainActivity activity = devicesTab();
            ListView list = Devices.list(activity);
            View row = row(activity, 0);
            // A swipe from x 1000 to x 100 over 100 ms, along the middle of row 0.
            long t = SystemClock.uptimeMillis();
            float y = row.getTop() + row.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y, 0));
            idle();

            // The first child of the popup menu is Remove.
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ((LinearLayout) menu.getContentView()).getChildAt(0).performClick();
            // Confirming the removal prompt starts the delete on the server.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The test waits for both the local store and the list to empty, since the local
            // delete follows the server's answer.
            Devices.waitFor(() -> db().getDevices().isEmpty() && Devices.list(activity).getAdapter().getCount() == 0);
            boolean deleted = false;
            for (String request : server.requests()) {
                deleted |= request.contains("members/deleteDevices");
            }
            assertTrue(deleted);
            String body = server.lastBody("members/deleteDevices");
            // The delete request's body names both addresses, the older one and MAC.
            assertTrue(body, body.contains("C0:11:22:33:44:00") && body.contains(MAC));
        } finally {
            server.stop();
        }
    }

    // D15: the add button opens the model picker.
    @Test
    public void addOpensTheModelPicker() {
        MainActivity activity = devicesTab();
        activity.findViewById(R.id.add_device).performClick();
        assertEquals(SelectDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Branch: a device name the app doesn't know gets a hidden row.
    @Test
    public void unknownDeviceNameIsHidden() {
        // An unknown device name is still stored and bound, but its row is GONE.
        store("MelriDor_Unknown", MAC, "{}", "50");
        MainActivity activity = devicesTab();
        assertEquals(View.GONE, row(activity, 0).getVisibility());
    }
}
