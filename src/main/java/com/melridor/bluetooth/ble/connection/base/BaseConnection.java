package com.melridor.bluetooth.ble.connection.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.contract.AppState;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.customizeclass.PendingPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection over one vendor service: a notify characteristic (key2, also the full UUID) that
 * carries the device's frames, a write characteristic (key3) for commands, and the standard battery
 * characteristic when present. Ready after every CCCD is written.
 *
 * Long packets wait in pendingPackets and go out in 20-byte segments: sendNextPacket() starts the
 * head packet, the device acknowledges each segment (the subclass then calls sendNextSegment()),
 * and a segment not acknowledged within 1 s is sent again, up to 3 times; then the transfer is
 * dropped and reported as a connection failure. The default segments are the watch layout
 * (first: header byte, type, session, length as 3 bytes LE; then: header byte and 19 bytes); the
 * header byte comes from AppState.computeSegmentByte. Care bands override the segment builders.
 */
public class BaseConnection extends GattConnectionBase {

    private static final int MAX_RETRY = 3;

    protected final String commandReadUuid;
    private final String serviceKey;
    private final String notifyKey;
    private final String writeKey;

    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;

    // Send queue
    protected List<PendingPacket> pendingPackets = new ArrayList<>();
    protected int sendOffset = 0;
    protected int sequenceIndex = 0;
    protected int retryCount = 0;
    protected long lastSendTime = 0;
    protected Handler timeoutHandler = new Handler(Looper.getMainLooper());
    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onSegmentTimeout();
        }
    };

    public BaseConnection(DeviceType2 device, String name,
                          String fullUuid,
                          String serviceKey,
                          String notifyKey,
                          String writeKey,
                          String disconnectAction,
                          String discoverFailedAction,
                          String dataAvailableAction,
                          String batteryAction,
                          String dataWriteAction,
                          String rssiAction,
                          int code,
                          String tag) {
        super(device, name, disconnectAction, discoverFailedAction, dataAvailableAction, batteryAction,
                dataWriteAction, rssiAction, code, tag);
        this.commandReadUuid = lower(fullUuid);
        this.serviceKey = lower(serviceKey);
        this.notifyKey = lower(notifyKey);
        this.writeKey = lower(writeKey);

        firstHeaderSize = 6;
        firstPayloadSize = 20 - firstHeaderSize;
        nextHeaderSize = 1;
        nextPayloadSize = 20 - nextHeaderSize;
    }

    // ******************** Commands ******************** //

    /** Writes one frame when the link is writable, otherwise reports the failure. */
    public void sendCommand(byte[] command) {
        if (canWrite()) {
            writeCommand(command);
        } else {
            notifyConnectionFailure(deviceKey, null);
        }
    }

    /** Raw write of one frame to the write characteristic. */
    public void writeCommand(byte[] command) {
        writeBytes(command);
    }

    /** The session byte that goes into byte 2 of the watch frames. */
    public byte getSessionId() {
        return sessionId;
    }

    protected boolean canWrite() {
        return mBluetoothGatt != null && writeCharacteristic != null;
    }

    @Override
    protected void writeBytes(byte[] data) {
        if (canWrite() && writeCharacteristic.setValue(data)) {
            boolean ok = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            log("write " + data.length + " bytes: " + ok);
        }
    }

    // ******************** Send queue ******************** //

    /** Queues a long packet (an incoming-event indication); it starts at once when the queue was empty. */
    public void sendPacket(byte[] data, int type) {
        pendingPackets.add(new PendingPacket(data, type));
        if (pendingPackets.size() == 1) {
            sendNextPacket();
        }
    }

    /** Starts the head packet of the queue. */
    protected void sendNextPacket() {
        retryCount = 0;
        lastSendTime = System.currentTimeMillis();
        if (pendingPackets.size() != 0) {
            sendFirstSegment();
        }
    }

    protected void sendFirstSegment() {
        sendOffset = 0;
        if (!isSendCancelled()) {
            PendingPacket packet = pendingPackets.get(0);
            byte[] segment = new byte[20];
            segment[0] = AppState.computeSegmentByte(packet.getData(), firstPayloadSize, nextPayloadSize, sendOffset, sequenceIndex);
            segment[1] = (byte) packet.getType();
            segment[2] = sessionId;
            for (int i = 3; i < firstHeaderSize; i++) {
                segment[i] = (byte) (packet.getLength() >> (8 * (i - 3)));
            }
            copyPayload(packet, segment, firstHeaderSize);
            sendCommand(segment);
            timeoutHandler.postDelayed(timeoutRunnable, 1000);
        } else {
            finishSending();
        }
    }

    protected void sendNextSegment() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        lastSendTime = System.currentTimeMillis();
        if (pendingPackets.size() != 0 && !isSendCancelled()) {
            PendingPacket packet = pendingPackets.get(0);
            byte[] segment = new byte[20];
            segment[0] = AppState.computeSegmentByte(packet.getData(), firstPayloadSize, nextPayloadSize, sendOffset, sequenceIndex);
            copyPayload(packet, segment, nextHeaderSize);
            sendCommand(segment);
            timeoutHandler.postDelayed(timeoutRunnable, 1000);
        } else {
            finishSending();
        }
    }

    private void copyPayload(PendingPacket packet, byte[] segment, int headerSize) {
        for (int i = headerSize; i < segment.length; i++) {
            int index = sendOffset + i - headerSize;
            if (index >= packet.getLength()) break;
            segment[i] = packet.getData()[index];
        }
    }

    /** No acknowledgement within 1 s: the same segment again, or give up after MAX_RETRY. */
    private void onSegmentTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (pendingPackets.size() == 0 || isSendCancelled()) {
            finishSending();
        } else if (retryCount < MAX_RETRY) {
            retryCount++;
            log("segment timeout, retry " + retryCount);
            if (sendOffset == 0) {
                sendFirstSegment();
            } else {
                sendNextSegment();
            }
        } else {
            log("segment timeout, transfer dropped");
            finishSending();
            notifyConnectionFailure(deviceKey, null);
        }
    }

    /** The link is gone, so the transfer cannot go on. */
    protected boolean isSendCancelled() {
        return !canWrite();
    }

    /** Ends the transfer: the queue is emptied and the timeout stopped. */
    protected void finishSending() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        pendingPackets.clear();
        sendOffset = 0;
        retryCount = 0;
    }

    @Override
    public void clearPendingCommands() {
        super.clearPendingCommands();
        finishSending();
    }

    // ******************** GATT ******************** //

    @Override
    public void reset() {
        super.reset();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        notifyCharacteristic = null;
        writeCharacteristic = null;
    }

    @Override
    protected void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        notifyCharacteristic = null;
        writeCharacteristic = null;
        if (locateCharacteristics(gatt.getServices())) {
            enableNotifications();
        } else {
            handleDiscoveryFailed();
        }
    }

    @Override
    protected void onNotificationsEnabled() {
        readyTime = System.currentTimeMillis();
        isConnected = true;
        connectionState = ConnectionState.Connected;
        onDeviceReady();
    }

    @Override
    protected boolean locateCharacteristics(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService service : gattServices) {
            if (lower(service.getUuid().toString()).contains(serviceKey)) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    String uuid = lower(ch.getUuid().toString());
                    if (uuid.contains(notifyKey)) {
                        notifyCharacteristic = ch;
                    } else if (uuid.contains(writeKey)) {
                        writeCharacteristic = ch;
                    }
                }
            }
        }
        return allCharacteristicsFound();
    }

    @Override
    protected boolean allCharacteristicsFound() {
        return notifyCharacteristic != null && writeCharacteristic != null;
    }
}
