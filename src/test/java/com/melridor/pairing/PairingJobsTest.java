/*
 * Runs each device type's pairing through PairingManager's public calls. The tests check the codes
 * reported, the bytes written to the device, the details stored through ContractHelper and, for
 * Care X, the cloud upload. BLE devices go through pair: a BleDeviceStandIn is attached to the
 * type's static connection object, found by two scans, and then answers the writes it receives.
 * The Care 2 HR and Pulse devices are driven through the static BandSdk.band and Meter instead,
 * and system-bonded watches through bond. The connection objects are static, so tearDown closes
 * the one a test used.
 */
package com.melridor.pairing;

import static com.melridor.bluetooth.ble.BleDeviceStandIn.idle;
import static com.melridor.pairing.Pairing.MAC;
import static com.melridor.pairing.Pairing.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.bluetooth.ble.connection.profile.FitPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch790Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.bluetooth.ble.connection.profile.PulseDeviceManager;
import com.melridor.bluetooth.pairing.PairingManager;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.xiaoqu.aceband.sdk.BandSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;

/**
 * The pairing jobs P4-P15, each through PairingManager's public calls, with the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingJobsTest {
    /**
     * A record that lists no services; the 820i notification test uses one that lists service
     * 1790.
     */
    private static final byte[] ADVERTISEMENT = {2, 1, 6};

    private Pairing p;
    /**
     * Set by pair, so tearDown closes that connection even when an assertion fails first.
     */
    private GattConnectionBase used;

    @Before
    public void setUp() throws Exception {
        p = new Pairing();
    }

    @After
    public void tearDown() {
        if (used != null) used.closeConnection();
        FitDevice.info.write(new byte[0]); // not connected: this only restarts its reply reassembly
        p.close();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        // Each int is cut to its low byte, so values above 127 such as 170 or 0xC6 can be written
        // plainly.
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    /** The device is found by PairingManager's 15 s scan, then by its connection's own scan. */
    private BleDeviceStandIn pair(BleDeviceStandIn device, GattConnectionBase connection, String name,
                                  DeviceType2 type, PairingManager[] manager) {
        used = connection;
        device.attach(p.app, connection, null);
        p.device(name);
        // The manager is handed back through the array because the method already returns the
        // device.
        manager[0] = new PairingManager(p.activity, type);
        manager[0].startNewPairing(p);
        // PairingManager's scan sees this first advertisement; after that scan's 15 s run, the
        // second one reaches the connection's own scan.
        device.advertise(ADVERTISEMENT);
        idleFor(15000);
        device.advertise(ADVERTISEMENT);
        // Runs the device's answers until the exchange settles.
        idle();
        return device;
    }

    // P4 + P15: a Care X band shows 1234; the user types it; handshake; saved, uploaded, code written back.
    // In Arabic too, whose own digits the code must not take.
    @Test
    @Config(qualifiers = "ar")
    public void careXPairsWithTypedCodeIsSavedUploadedAndGetsItsCodeBack() throws Exception {
        // A Care X entry stored under another name and address; pairing must remove it, as checked
        // below.
        p.store("MelriDor_CAREXe", "AA:00:00:00:00:09");
        PairingManager[] pm = new PairingManager[1];
        BleDeviceStandIn band = pair(BleDeviceStandIn.careBand(MAC, "21"), CareXConnection.info, "MelriDor CAREX",
                DeviceType2.MelriDorCareX, pm);
        assertEquals(Collections.singletonList("1234"), p.codes);

        // Under the "ar" qualifier the app runs with an Arabic locale, where number formatting
        // could turn the code into other digits.
        pm[0].confirmPairCode("1234", p);
        idleFor(1000);
        // Answers the standard Battery Level characteristic 2a19 with 57.
        band.notifyApp(BleDeviceStandIn.sig("2a19"), bytes(57));
        idle();
        // Waits for the second code, which is reported when pairing completes.
        p.await(2);

        assertEquals(0, p.errorCode);
        assertEquals(Arrays.asList("1234", "1234"), p.codes);
        // The profile write carries the band's session byte, the height 170 and the birthday bytes
        // 0xC6 0x07 (1990 little-endian), 5 and 17.
        assertArrayEquals(bytes(0x11, band.session, 170, 0x8A, 0x02, 0xC6, 0x07, 5, 17, 77), band.writeStartingWith(0x11));
        JSONObject details = p.details("MelriDor_CAREX");
        assertEquals("v20160527", details.getString("detailsVersion"));
        assertEquals("1234", details.getString("pairCode"));
        // pairTime "10000" matches the bytes 0x10 0x27 written back below, because 0x2710 = 10000
        // little-endian.
        assertEquals("10000", details.getString("pairTime"));
        assertEquals("SN0001", details.getString("serialNumber"));
        assertEquals("3.00.06", details.getString("firmwareVersion"));
        assertNull(ContractHelper.getInstance(p.app).getDeviceInfo("MelriDor_CAREXe"));
        // Only this band's address reached the account.
        assertEquals(MAC, p.uploaded());
        // The code goes back as the digit values 1, 2, 3, 4, neither as ASCII characters nor as
        // locale digits.
        assertArrayEquals(bytes(1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4), band.writeStartingWith(1, 1));
        // The band ends up unlinked once pairing is done.
        assertFalse(band.isLinked());
    }

    // P6
    @Test
    public void careOnePairsWithoutCode() throws Exception {
        PairingManager[] pm = new PairingManager[1];
        BleDeviceStandIn band = pair(BleDeviceStandIn.careOne(MAC), CareOneConnection.info, "Care One",
                DeviceType2.MelriDorCareOne, pm);
        // Birthday 1990-05-17: year 1990 LE, month 5, day 17.
        assertArrayEquals(bytes(0x03, 0x10, 170, 0x8A, 0x02, 0, 0xC6, 0x07, 5, 17), Arrays.copyOf(band.writeStartingWith(0x03, 0x10), 10));
        // Echoing the command's first two bytes acknowledges it.
        band.notifyApp(bytes(0x03, 0x10));
        idle();
        // The last byte, 0x55 = 85, matches the battery level "85" read back below.
        band.notifyApp(bytes(0x02, 0x01, 0, 0, 0x04, 0, 0, 0x55));
        idle();
        // This reply carries the text "C1SN", the serial number checked below.
        band.notifyApp(bytes(0xAA, 0x0C, 4, 'C', '1', 'S', 'N'));
        p.await(1);

        // An empty code means there is nothing for the user to confirm.
        assertEquals(Collections.singletonList(""), p.codes);
        JSONObject details = p.details("MelriDor_CAREONE");
        assertEquals("4", details.getString("firmwareVersion"));
        assertEquals("C1SN", details.getString("serialNumber"));
        assertEquals("85", ContractHelper.getInstance(p.app).getDeviceInfo("MelriDor_CAREONE").getBatteryLevel());
    }

    // P7: the Care 2 HR through its vendor library
    @Test
    public void care2HrPairsThroughVendorLibrary() throws Exception {
        // The vendor library's band is static; it is set up here and cleared in finally.
        BandSdk.band = new BandSdk.Band(MAC);
        BandSdk.band.version = "149";
        BandSdk.band.imei = "860000000000001";
        try {
            PairingManager pm = new PairingManager(p.activity, DeviceType2.MelriDorCare2HR);
            pm.startNewPairing(p);
            p.advertise(p.device("Care 2 HR 0A1B"), ADVERTISEMENT);
            idleFor(15000);
            // Six steps of 300 ms let the library's posted steps run.
            for (int i = 0; i < 6; i++) idleFor(300);
            p.await(1);

            assertEquals(Collections.singletonList(""), p.codes);
            JSONObject details = p.details("MelriDor_CARE2");
            assertEquals("149", details.getString("firmwareVersion"));
            assertEquals("860000000000001", details.getString("serialNumber"));
            assertNotNull(BandSdk.band.sleepTimes);
        } finally {
            BandSdk.band = null;
        }
    }

    // P8: an 820i without notification support pairs with its code
    @Test
    public void goWatch820iPairsWithCode() throws Exception {
        BleDeviceStandIn watch = BleDeviceStandIn.watch(MAC, "17");
        // Marks the watch as lacking notification support, so it pairs with a code.
        watch.unregistered = true;
        PairingManager[] pm = new PairingManager[1];
        pair(watch, GoWatch820iDevice.info, "MelriDor_IRONMAN", DeviceType2.GoWatch820i, pm);
        assertEquals(Collections.singletonList("1234"), p.codes);

        pm[0].confirmPairCode("1234", p);
        idleFor(1000);
        p.await(2);

        assertEquals(Arrays.asList("1234", "1234"), p.codes);
        // Both the 0x00 0x05 and the 0x00 0x04 commands must have been written during the
        // handshake.
        assertNotNull(watch.writeStartingWith(0x00, 0x05));
        assertNotNull(watch.writeStartingWith(0x00, 0x04));
        assertEquals("SN0001", p.details("GoWatch820i").getString("serialNumber"));
    }

    /** The system bonds the device: the user is asked, types the PIN, the bond completes. */
    private void bond(PairingManager pm, BluetoothDevice device, String pin) throws Exception {
        // Lets createBond on the shadow report success.
        shadowOf(device).setCreatedBond(true);
        // The bond starts only after the manager's 15 s scan ends.
        idleFor(15000);
        // The system's pairing request broadcast must reach the manager, which passes the device
        // on to onPairingRequest.
        p.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertEquals(device, p.pairingRequest);

        // setPin hands the PIN to the device as UTF-8 bytes.
        pm.setPin(pin);
        assertArrayEquals(pin.getBytes("UTF-8"), shadowOf(device).getPin());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Besides the bond-state broadcast, the adapter must also list the device as bonded.
        shadowOf(p.adapter()).setBondedDevices(Collections.singleton(device));
        p.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        p.await(1);
        // A completed system bond reports the code "SYSTEM_PAIRING" rather than digits.
        assertEquals(Collections.singletonList("SYSTEM_PAIRING"), p.codes);
    }

    // P8: an 820i that advertises service 1790 shows notifications and bonds through the system
    @Test
    public void goWatch820iWithNotificationsBondsThroughSystem() throws Exception {
        PairingManager pm = new PairingManager(p.activity, DeviceType2.GoWatch820i);
        pm.startNewPairing(p);
        BluetoothDevice watch = p.device("MelriDor_IRONMAN");
        // An advertising record of length 3 and type 3 that lists the 16-bit service 0x1790,
        // written little-endian.
        p.advertise(watch, bytes(3, 3, 0x90, 0x17));
        bond(pm, watch, "123456");

        assertTrue(p.systemPairing);
        JSONObject details = p.details("GoWatch820i");
        assertTrue(details.getBoolean("supportNotification"));
        // A system-bonded 820i stores an empty serial number.
        assertEquals("", details.getString("serialNumber"));
    }

    // P9: the system-bond watches (110i)
    @Test
    public void goWatch110iBondsWithPin() throws Exception {
        PairingManager pm = new PairingManager(p.activity, DeviceType2.GoWatch110i);
        pm.startNewPairing(p);
        BluetoothDevice watch = p.device("MelriDor_110i");
        p.advertise(watch, ADVERTISEMENT);
        bond(pm, watch, "654321");

        // The 110i gets the same "SYSTEM_PAIRING" code but no onSystemPairing call.
        assertFalse(p.systemPairing);
        assertEquals(MAC, ContractHelper.getInstance(p.app).getDeviceInfo("GoWatch110i").getMacAddress());
        assertFalse(p.details("GoWatch110i").has("supportNotification"));
    }

    // P10
    @Test
    public void goWatch790PairsWithVersionAndSerial() throws Exception {
        pair(BleDeviceStandIn.goWatch790(MAC), GoWatch790Device.info, "MelriDor_790", DeviceType2.GoWatch790,
                new PairingManager[1]);
        // There is no code to confirm; the 790 finishes by itself after connecting.
        p.await(1);

        JSONObject details = p.details("GoWatch790");
        assertEquals("3.00.06", details.getString("firmwareVersion"));
        assertEquals("SN0001", details.getString("serialNumber"));
    }

    // P11
    @Test
    public void goWatchXpro2PairsWithSerialText() throws Exception {
        BleDeviceStandIn watch = pair(BleDeviceStandIn.xpro2(MAC), GoWatchXPro2Device.info, "MelriDor XPRO2 7F",
                DeviceType2.GoWatchXPRO2, new PairingManager[1]);
        // The XPRO2 takes ASCII text commands, and its serial request is "GETSN,".
        assertEquals("GETSN,", new String(watch.lastWrite(), Charset.forName("US-ASCII")));
        // The reply repeats the command, and the serial number follows the comma.
        watch.notifyApp("GETSN,XP2-001".getBytes("US-ASCII"));
        p.await(1);

        assertEquals("XP2-001", p.details("GoWatchXPRO2").getString("serialNumber"));
        assertEquals("3.00.06", p.details("GoWatchXPRO2").getString("firmwareVersion"));
    }

    // P12: each 4-byte 'a' reply gets the user setting; the 5th finishes
    @Test
    public void fitScaleGetsUserSettingFourTimesThenIsSaved() throws Exception {
        BleDeviceStandIn fit = pair(BleDeviceStandIn.fit(MAC, false), FitDevice.info, "MELRIDOR Fit S100",
                DeviceType2.MelriDorFit, new PairingManager[1]);
        for (int reply = 0; reply < 5; reply++) {
            // Bytes arrive one per notification and are put back together into 4-byte replies that
            // start with 0x61.
            for (int b : new int[]{0x61, 1, 2, 3}) fit.notifyApp(bytes(b));
            idle();
        }
        p.await(1);

        int settings = 0;
        // Counts the writes whose first two bytes are 0x77 0x75, the user-setting command.
        for (byte[] w : fit.writes) if (w[0] == 0x77 && w[1] == 0x75) settings++;
        assertEquals(4, settings);
        assertEquals(MAC, ContractHelper.getInstance(p.app).getDeviceInfo("MelriDor_Fit").getMacAddress());
        assertEquals(Collections.singletonList(""), p.codes);
    }

    // P13
    @Test
    public void fitPlusScaleIsSavedOnConnect() throws Exception {
        pair(BleDeviceStandIn.fit(MAC, true), FitPlusDevice.info, "Electronic Scale", DeviceType2.MelriDorFitPlus,
                new PairingManager[1]);
        // No exchange is driven, because the Fit Plus is saved on connecting.
        p.await(1);

        assertEquals(MAC, ContractHelper.getInstance(p.app).getDeviceInfo("MelriDor_FitPlus").getMacAddress());
        assertEquals(Collections.singletonList(""), p.codes);
    }

    // P14: the Pulse meter through its vendor library: connect, time, records, current user
    @Test
    public void pulseMeterPairsOnceItsUserIsSet() throws Exception {
        Meter.reset();
        Meter.inRange = new BTInfo("BT-BPM V125", MAC);
        try {
            PairingManager pm = new PairingManager(p.activity, DeviceType2.MelriDorPulse);
            pm.startNewPairing(p);
            // Ten steps of 200 ms let the meter library go through connect, time, records and
            // user.
            for (int i = 0; i < 10; i++) idleFor(200);
            p.await(1);

            assertEquals(Collections.singletonList(""), p.codes);
            // The meter's clock was set during pairing.
            assertTrue(Meter.clock > 0);
            assertEquals(0, Meter.currentUser);
            assertEquals(MAC, ContractHelper.getInstance(p.app).getDeviceInfo("MelriDor_BloodPressureMonitor").getMacAddress());
            // the finished pairing hears the meter no more
            assertTrue(shadowOf(p.app).getReceiversForIntent(new Intent("ACTION_PULSE_SET_CURRENT_USER")).isEmpty());

            // The kept current-user message can be replayed more than once.
            PulseDeviceManager.retryPendingMessage();
            // Each replay is a broadcast, and idle delivers it.
            idle();
            PulseDeviceManager.retryPendingMessage();
            idle();
            // Counts the broadcasts that carry 1968 under RECEIVE_INTEGER; two calls must give
            // two, so the message is kept after its first replay.
            int replays = 0;
            for (Intent intent : shadowOf(p.app).getBroadcastIntents()) {
                if (intent.getIntExtra("RECEIVE_INTEGER", 0) == 1968) replays++;
            }
            assertEquals(2, replays);
        } finally {
            Meter.reset();
        }
    }
}
