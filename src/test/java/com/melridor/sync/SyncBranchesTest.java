package com.melridor.sync;

import static com.melridor.sync.Sync.MAC;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cloud.server.AccountServer;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXProDevice;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.fit.ncsist.R;
import com.melridor.sync.Sync.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules a sync rests on: one at a time, stopping, a lost device, a failed upload, a watch it owns. */
@RunWith(RobolectricTestRunner.class)
public class SyncBranchesTest {

    private AccountServer server;
    private BleDeviceStandIn band;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() throws Exception {
        controller().stopSync();
        server = Sync.cloud();
        store("MelriDor_CAREX", MAC, PAIRED);
        band = attach(BleDeviceStandIn.careBand(MAC, "21"), CareXConnection.info);
    }

    @After
    public void tearDown() {
        Sync.tearDown();
        server.stop();
    }

    // While a sync runs, another request is ignored and the running one goes on.
    @Test
    public void aSecondSyncWhileBusyIsIgnored() {
        controller().sync(DeviceType2.MelriDorCareX, listener);
        Recorder second = new Recorder();
        controller().sync(DeviceType2.MelriDorCareXe, second);
        idle();

        assertTrue(controller().isBusy());
        assertEquals(DeviceType2.MelriDorCareX, controller().getDeviceType());
        assertEquals(Arrays.asList(app().getString(R.string.sync_status_connecting), app().getString(R.string.sync_status_reading)), listener.statuses);
        assertTrue(second.statuses.isEmpty());
    }

    // stopSync ends the sync: what the band sends afterwards is not stored or uploaded, and nobody is told.
    @Test
    public void aStoppedSyncReportsNothingAndStoresNothing() {
        controller().sync(DeviceType2.MelriDorCareX, listener);
        idle();
        controller().stopSync();
        band.notifyApp(BleDeviceStandIn.sig("2a19"), new byte[]{85});
        idle();

        assertFalse(controller().isBusy());
        assertEquals(2, listener.statuses.size());
        assertFalse(listener.succeeded);
        assertNull(listener.errorCode);
    }

    // The band dropping the link ends the sync with 13.
    @Test
    public void aBandThatDropsEndsTheSyncWith13() {
        controller().sync(DeviceType2.MelriDorCareX, listener);
        idle();
        band.dropLink();
        idle();

        assertEquals(Integer.valueOf(13), listener.errorCode);
        assertEquals(13, controller().getErrorCode());
        assertFalse(controller().isBusy());
    }

    // An upload answered with 500 ends the sync as partly failed (onFailed, code 500); what the band reported stays stored.
    @Test
    public void anUploadFailingWith500EndsTheSyncPartlyFailed() throws Exception {
        server.failNext("members/devices", 500);
        controller().sync(DeviceType2.MelriDorCareX, listener);
        bandReportsBattery(band, 85);
        waitFor(() -> !controller().isBusy());

        assertEquals(500, controller().getErrorCode());
        assertNull(listener.errorCode);
        assertFalse(listener.succeeded);
        assertEquals("3.00.06", firmware("MelriDor_CAREX"));
        assertEquals("85", db().getDeviceInfo("MelriDor_CAREX").getBatteryLevel());
        assertFalse(db().getDeviceInfo("MelriDor_CAREX").isUploaded());
    }

    // A watch the sync owns asks for its profile on connecting; the sync then sets its time and reads its version.
    @Test
    public void aWatchOwnedByTheSyncAsksForItsProfileThenGivesItsVersion() throws Exception {
        store("GoWatchXPRO", Sync.MAC2, "{}");
        BleDeviceStandIn watch = attach(BleDeviceStandIn.watch(Sync.MAC2, "18"), GoWatchXProDevice.info);
        controller().sync(DeviceType2.GoWatchXPRO, listener);
        waitFor(() -> listener.succeeded);

        assertNotNull(watch.writeStartingWith(0x00, 0x38));
        assertNotNull(watch.writeStartingWith(0x00, 0x09));
        assertEquals("3.00.06", firmware("GoWatchXPRO"));
        assertTrue(db().getDeviceInfo("GoWatchXPRO").isUploaded());
    }
}
