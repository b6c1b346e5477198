/*
 * Sends a 40-byte packet through the Care band connection's pending-packet queue and checks how it
 * is split into 20-byte writes. It also checks what happens when the device stops acknowledging
 * them. setUp attaches the device with a login code, resets the sequence index, connects and
 * drains the looper, then fills packet with 1..40.
 */
package com.melridor.bluetooth.ble.connection.base;

import static com.melridor.bluetooth.ble.BleDeviceStandIn.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.customizeclass.PendingPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** N11: a long packet goes to a Care band in 20-byte segments (CareXeDevice.info). */
@RunWith(RobolectricTestRunner.class)
public class SegmentedSendTest {

    private static final String MAC = "C0:11:22:33:44:66";

    private Application app;
    private FindPhoneConnection band;
    private BleDeviceStandIn device;
    /**
     * The contents 1..40 let each segment's data slice be matched to the packet by position.
     */
    private final byte[] packet = new byte[40];

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        band = CareXeDevice.info;
        device = BleDeviceStandIn.careBand(MAC, "25");
        device.attach(app, band, new byte[]{1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4});
        // The connection is a static singleton, so its sequence index is reset here to keep the
        // first segment's header byte, 0x40, predictable.
        band.sequenceIndex = 0;
        band.connect(false, false);
        idle();
        for (int i = 0; i < packet.length; i++) packet[i] = (byte) (i + 1);
    }

    @After
    public void tearDown() {
        band.closeConnection();
    }

    private void send() {
        // The type 0x21 given here appears at byte 3 of the first segment, and the length 40 at
        // byte 4.
        band.pendingPackets.add(new PendingPacket(packet, 0x21));
        band.sendNextPacket();
    }

    /**
     * Counts back from the newest write, so 0 is the last segment sent.
     */
    private byte[] segment(int fromEnd) {
        return device.writes.get(device.writes.size() - 1 - fromEnd);
    }

    @Test
    public void longPacketGoesOutInAcknowledgedSegments() {
        int before = device.writes.size();
        send();
        idle();

        assertEquals(before + 3, device.writes.size());
        byte s = device.session;
        byte[] first = segment(2);
        // The split works out as 15 + 17 + 8 = 40. The first segment has 5 header bytes and data
        // 0..14, the middle one 3 header bytes and data 15..31, and the last one data 32..39
        // followed by a zero pad.
        assertArrayEquals(new byte[]{0x2C, s, 0x40, 0x21, 40}, Arrays.copyOf(first, 5));
        assertArrayEquals(Arrays.copyOfRange(packet, 0, 15), Arrays.copyOfRange(first, 5, 20));
        byte[] middle = segment(1);
        assertArrayEquals(new byte[]{0x2C, s, (byte) 0xC1}, Arrays.copyOf(middle, 3));
        assertArrayEquals(Arrays.copyOfRange(packet, 15, 32), Arrays.copyOfRange(middle, 3, 20));
        byte[] last = segment(0);
        assertArrayEquals(new byte[]{0x2C, s, (byte) 0x82}, Arrays.copyOf(last, 3));
        assertArrayEquals(Arrays.copyOfRange(packet, 32, 40), Arrays.copyOfRange(last, 3, 11));
        assertEquals(0, last[11]);
        assertTrue(band.pendingPackets.isEmpty());
    }

    @Test
    public void unacknowledgedSegmentIsRetriedThenTheTransferDropped() {
        // With acknowledgements turned off, only the first segment can go out.
        device.ackSegments = false;
        int before = device.writes.size();
        send();
        idle();
        assertEquals(before + 1, device.writes.size());

        // After 1 s without an acknowledgement the identical segment is written again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(before + 2, device.writes.size());
        assertArrayEquals(segment(1), segment(0));

        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // That makes four writes in all by 4 s. The packet is then dropped from the queue and a
        // disconnect is broadcast.
        assertEquals(before + 4, device.writes.size());
        assertTrue(band.pendingPackets.isEmpty());
        boolean failureReported = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            failureReported |= "ACTION_DISCONNECT_CARE_Xe".equals(intent.getAction());
        }
        assertTrue(failureReported);
    }
}
