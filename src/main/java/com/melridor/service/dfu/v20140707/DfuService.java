/*
 * Runs legacy DFU as a chain of GATT callbacks. onStartCommand checks the image and connects.
 * gattCallback then moves forward each time a write completes: onCharacteristicWrite looks at the
 * first byte of the control point value to pick the next write, and onResponse handles the
 * bootloader's notifications. The image is streamed by sendNextPacket and onPacketWritten, which
 * share image, bytesSent and packetsSent and send batches of PACKETS_PER_RECEIPT packets, each
 * batch waiting for a receipt. Only one GATT operation is in flight at a time, so every step is
 * started from the completion of the step before it.
 */
package com.melridor.service.dfu.v20140707;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Started service that updates a CARE or an old CAREX band waiting in its bootloader (legacy DFU).
 * It connects to EXTRA_DEVICE_ADDRESS, and on the bootloader's DFU service it sends START DFU with
 * the image size, a packet notification number, the image parsed from the .hex file at
 * EXTRA_FILE_PATH in 20-byte packets, then VALIDATE and ACTIVATE AND RESET; the band's reset ends
 * the update. Progress (-1 connecting, -2 starting, 0..100, -4 validating, -5 disconnecting,
 * -6 completed) and errors (0x100..0x105) go out as the local broadcasts BROADCAST_PROGRESS and
 * BROADCAST_ERROR, with the value in EXTRA_DATA.
 */
public class DfuService extends Service {
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";

    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_VALIDATING = -4;
    public static final int PROGRESS_DISCONNECTING = -5;
    public static final int PROGRESS_COMPLETED = -6;

    /**
     * ERROR_DISCONNECTED also covers a failed write, a write with a non-success status, and a
     * device without the DFU service.
     */
    public static final int ERROR_DISCONNECTED = 0x100;
    public static final int ERROR_FILE_NOT_FOUND = 0x101;
    public static final int ERROR_FILE_INVALID = 0x102;
    public static final int ERROR_HEX_INVALID = 0x103;
    public static final int ERROR_FILE_IO = 0x104;
    public static final int ERROR_UNEXPECTED_RESPONSE = 0x105;

    /**
     * CLIENT_CONFIG_UUID is the standard Client Characteristic Configuration descriptor, written
     * to turn on control point notifications.
     */
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Control point op codes; the bootloader answers with RESPONSE (op, status) and PACKET_RECEIPT
    public static final int OP_START_DFU = 0x01;
    /**
     * Each op code is the first byte written to the control point, and onCharacteristicWrite
     * matches on that byte.
     */
    public static final int OP_RECEIVE_IMAGE = 0x03;
    public static final int OP_VALIDATE = 0x04;
    public static final int OP_ACTIVATE_AND_RESET = 0x05;
    public static final int OP_PACKET_RECEIPT_REQUEST = 0x08;
    public static final int OP_RESPONSE = 0x10;
    public static final int OP_PACKET_RECEIPT = 0x11;

    private static final int PACKET_SIZE = 20;
    /**
     * Sent as the little-endian 16-bit count {0x08, 10, 0}, so the band sends a receipt after
     * every 10 packets.
     */
    private static final int PACKETS_PER_RECEIPT = 10;

    /**
     * This is the second reader, kept at the next unsent byte; imageSize, taken from the first
     * pass, sets the length of the last packet.
     */
    private HexFileReader image;
    private int imageSize;
    private int bytesSent;
    /**
     * Counts packets since the last receipt, and a receipt resets it to 0.
     */
    private int packetsSent;
    private int lastProgress;
    /**
     * A packet write counts as image data only between the RECEIVE IMAGE write and its response,
     * so the 4-byte size write is not counted.
     */
    private boolean sendingImage;
    /**
     * Set before ACTIVATE AND RESET, so the band's next disconnect counts as completion rather
     * than an error.
     */
    private boolean resetting;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic packet;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        log("deviceAddress: " + address + ", filePath: " + filePath);
        // parse() uses up its reader, so the size comes from a first pass and the packets come
        // from a fresh reader opened on the same path.
        try {
            // The first pass gives the size; the second reader streams the packets
            HexFileReader reader = openImage(filePath);
            reader.parse();
            imageSize = reader.getImageSize();
            reader.close();
            // With no data records the size is 0; HexFormatException is an IOException, so this
            // ends as ERROR_FILE_INVALID.
            if (imageSize == 0)
                throw new HexFormatException("no data records");
            image = openImage(filePath);
        } catch (FileNotFoundException e) {
            broadcastError(ERROR_FILE_NOT_FOUND);
            return START_NOT_STICKY;
        } catch (IOException e) {
            log("invalid image: " + e);
            broadcastError(ERROR_FILE_INVALID);
            return START_NOT_STICKY;
        }
        broadcastProgress(PROGRESS_CONNECTING);
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // autoConnect false asks for a direct connection; the rest happens in gattCallback.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing without a disconnect callback, so a stopped update reports nothing more
        if (gatt != null)
            gatt.close();
        // With gatt null, any later write() reports ERROR_DISCONNECTED instead of using a closed
        // connection.
        gatt = null;
        try {
            if (image != null)
                image.close();
        } catch (IOException ignored) {
        }
    }

    /** Opens the .hex file at filePath. */
    protected HexFileReader openImage(String filePath) throws IOException {
        // Called once for each pass, so each pass gets its own stream; the Care One subclass reads
        // the image from a .zip instead.
        return new HexFileReader(new FileInputStream(filePath));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The connection is closed on every disconnect, and stopSelf is called only after
                // an expected reset.
                g.close();
                gatt = null;
                if (resetting) {
                    broadcastProgress(PROGRESS_COMPLETED);
                    stopSelf();
                } else {
                    broadcastError(ERROR_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(DFU_SERVICE_UUID);
            if (service != null) {
                controlPoint = service.getCharacteristic(DFU_CONTROL_POINT_UUID);
                packet = service.getCharacteristic(DFU_PACKET_UUID);
            }
            // controlPoint and packet stay null when the service is missing.
            if (controlPoint == null || packet == null) {
                // Not a band in its bootloader: handled like a lost link
                broadcastError(ERROR_DISCONNECTED);
                return;
            }
            // Notifications need both the local registration and the descriptor write on the band.
            g.setCharacteristicNotification(controlPoint, true);
            BluetoothGattDescriptor descriptor = controlPoint.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Once the descriptor write is done, notifications are on, so the START DFU response
            // can arrive.
            broadcastProgress(PROGRESS_STARTING);
            write(controlPoint, new byte[]{OP_START_DFU});
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcastError(ERROR_DISCONNECTED);
            } else if (characteristic == packet) {
                // Packet writes outside streaming are ignored, because the size write is followed
                // by the START DFU response, not by a write completion.
                if (sendingImage)
                    onPacketWritten();
            } else if (characteristic.getValue()[0] == OP_START_DFU) {
                // The image size, little-endian, follows START DFU on the packet characteristic
                write(packet, new byte[]{(byte) imageSize, (byte) (imageSize >> 8), (byte) (imageSize >> 16), (byte) (imageSize >> 24)});
            } else if (characteristic.getValue()[0] == OP_PACKET_RECEIPT_REQUEST) {
                // When the completed write is the receipt request, RECEIVE IMAGE comes next; its
                // completion starts streaming.
                write(controlPoint, new byte[]{OP_RECEIVE_IMAGE});
            } else if (characteristic.getValue()[0] == OP_RECEIVE_IMAGE) {
                sendingImage = true;
                bytesSent = 0;
                packetsSent = 0;
                // With lastProgress at -1, the first packet's progress is always broadcast, even
                // when it rounds to 0.
                lastProgress = -1;
                sendNextPacket();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // This overload passes the value; the older overload below reads it from the
            // characteristic.
            onResponse(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onResponse(characteristic.getValue());
        }
    };

    private void onResponse(byte[] data) {
        if (data.length >= 1 && data[0] == OP_PACKET_RECEIPT) {
            // The receipt means the band has taken the batch, so the count restarts and the next
            // batch begins.
            packetsSent = 0;
            sendNextPacket();
            return;
        }
        // A response is [0x10, request op, status], and status 1 means success.
        if (data.length < 3 || data[0] != OP_RESPONSE || data[2] != 1) {
            broadcastError(ERROR_UNEXPECTED_RESPONSE);
            return;
        }
        switch (data[1]) {
            case OP_START_DFU:
                write(controlPoint, new byte[]{OP_PACKET_RECEIPT_REQUEST, PACKETS_PER_RECEIPT, 0});
                break;
            case OP_RECEIVE_IMAGE:
                // The band has the whole image, so no more packet writes count.
                sendingImage = false;
                broadcastProgress(PROGRESS_VALIDATING);
                write(controlPoint, new byte[]{OP_VALIDATE});
                break;
            case OP_VALIDATE:
                // The band resets after this; its disconnect completes the update
                resetting = true;
                broadcastProgress(PROGRESS_DISCONNECTING);
                write(controlPoint, new byte[]{OP_ACTIVATE_AND_RESET});
                break;
        }
    }

    private void sendNextPacket() {
        try {
            // With imageSize 1005 and bytesSent 1000, the last buffer is 5 bytes.
            byte[] buffer = new byte[Math.min(PACKET_SIZE, imageSize - bytesSent)];
            int size = image.readPacket(buffer);
            // A short read means the file ended before the size found by the first pass.
            if (size != buffer.length)
                throw new HexFormatException("image shorter than parsed");
            // Writes without response complete quickly; the receipts are what pace the band.
            packet.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            write(packet, buffer);
        } catch (HexFormatException e) {
            broadcastError(ERROR_HEX_INVALID);
        } catch (IOException e) {
            broadcastError(ERROR_FILE_IO);
        }
    }

    // After the last packet the band answers RECEIVE IMAGE; every PACKETS_PER_RECEIPT packets it
    // sends a receipt first.
    private void onPacketWritten() {
        bytesSent += packet.getValue().length;
        packetsSent++;
        // With 2500 of 5000 bytes sent, progress is 50; the long product keeps 100 * bytesSent
        // from overflowing an int.
        final int progress = (int) (100L * bytesSent / imageSize);
        if (progress != lastProgress) {
            lastProgress = progress;
            broadcastProgress(progress);
        }
        // Sending stops at the end of the image or of a batch, and the receipt or the RECEIVE
        // IMAGE response continues from there.
        if (bytesSent < imageSize && packetsSent < PACKETS_PER_RECEIPT)
            sendNextPacket();
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // A write that cannot be started, or has no connection, is reported as ERROR_DISCONNECTED.
        if (gatt == null || !gatt.writeCharacteristic(characteristic))
            broadcastError(ERROR_DISCONNECTED);
    }

    private void broadcastProgress(int progress) {
        // Local broadcasts reach only receivers in this app, registered for BROADCAST_PROGRESS.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, progress));
    }

    private void broadcastError(int error) {
        log("error " + Integer.toHexString(error));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_DATA, error));
    }

    private void log(String msg) {
        Log.d("DfuService", msg);
    }
}
