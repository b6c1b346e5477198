/*
 * Tests PairingManager's error reports for a Care X band and a pulse meter, reading each error
 * from the Pairing callback fields. setUp attaches a band object to the shared static
 * CareXConnection.info and builds a manager for that device type. reachCode drives a pairing until
 * the band's code is shown. tearDown closes that static connection so it does not stay open into
 * the next test. Timeouts are tested by advancing the main looper's clock, once just before a
 * limit and once past it.
 */
package com.melridor.pairing;

import static com.melridor.bluetooth.ble.BleDeviceStandIn.idle;
import static com.melridor.pairing.Pairing.MAC;
import static com.melridor.pairing.Pairing.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.pairing.PairingManager;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The errors of P5: Bluetooth off (11), nothing found (28), a wrong code (30), a command the band
 * does not answer (29).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingErrorsTest {
    private Pairing p;
    private PairingManager pm;
    private BleDeviceStandIn band;

    @Before
    public void setUp() throws Exception {
        p = new Pairing();
        band = BleDeviceStandIn.careBand(MAC, "21");
        band.attach(p.app, CareXConnection.info, null);
        p.device("MelriDor CAREX");
        pm = new PairingManager(p.activity, DeviceType2.MelriDorCareX);
    }

    @After
    public void tearDown() {
        CareXConnection.info.closeConnection();
        p.close();
    }

    /** Scan, connect, and the band's code arrives. */
    private void reachCode() {
        pm.startNewPairing(p);
        band.advertise(new byte[]{2, 1, 6});
        // Lets the manager's 15 s scan run out; the band is then found again by the connection's
        // own scan.
        idleFor(15000);
        band.advertise(new byte[]{2, 1, 6});
        idle();
        assertEquals("1234", p.codes.get(0));
    }

    @Test
    public void bluetoothOffIsError11() {
        shadowOf(p.adapter()).setEnabled(false);
        // The error arrives during the call itself, with no looper run.
        pm.startNewPairing(p);

        assertEquals(11, p.errorCode);
        assertEquals("SYSTEM_BLUETOOTH_IS_DISABLE", p.errorMessage);
    }

    @Test
    public void nothingFoundIn15SecondsIsError28() {
        pm.startNewPairing(p);
        // There is still no error at 14 s, so the limit lies between 14 and 15 s.
        idleFor(14000);
        assertEquals(0, p.errorCode);
        idleFor(1000);

        assertEquals(28, p.errorCode);
        assertEquals("Scan no match device", p.errorMessage);
    }

    @Test
    public void wrongCodeDisconnectsWithError30() {
        reachCode();
        pm.confirmPairCode("9999", p);
        idle();

        assertEquals(30, p.errorCode);
        assertNull(p.errorMessage);
        // A wrong code also drops the connection.
        assertFalse(CareXConnection.info.isConnected());
        assertNull(band.writeStartingWith(0x05));
    }

    @Test
    public void unansweredBatteryRequestIsError29() {
        reachCode();
        pm.confirmPairCode("1234", p);
        idleFor(1000);
        // After 1 s the battery request, first byte 0x0B, has been written and has not yet timed
        // out.
        assertTrue(band.writeStartingWith(0x0B) != null && p.errorCode == 0);
        idleFor(1000);

        assertEquals(29, p.errorCode);
        assertEquals("WRITE_COMMAND_TO_DEVICE_TIMEOUT:GetBatteryInfo", p.errorMessage);
        // Nothing is saved when the handshake fails.
        assertNull(ContractHelper.getInstance(p.app).getDeviceInfo("MelriDor_CAREX"));
    }

    // P14's error: the meter has set its clock but does not send its readings
    @Test
    public void pulseMeterSilentOnRecordsIsError28() {
        // Meter keeps static state, so it is reset before the test and again, in finally, after
        // it.
        Meter.reset();
        Meter.inRange = new BTInfo("BT-BPM V125", MAC);
        try {
            new PairingManager(p.activity, DeviceType2.MelriDorPulse).startNewPairing(p);
            // Polls up to 40 times 50 ms until the meter's clock has been set.
            for (int i = 0; i < 40 && Meter.clock == 0; i++) idleFor(50);
            // From here on the meter stops answering, so the records request never gets a reply.
            Meter.answering = false;
            // 5.2 s of looper time lets the records timeout fire.
            idleFor(5200);

            assertEquals(28, p.errorCode);
            assertEquals("WRITE_COMMAND_TO_DEVICE_TIMEOUT:CommandGetRecordsTimeout", p.errorMessage);
        } finally {
            Meter.reset();
        }
    }
}
