/*
 * Test stand-in for the BLE devices the app talks to (Care bands, watches, GoWatch 790, XPRO2,
 * Fit/FitPlus, Care One), which can't be had. It lives at Android's BLE level through Robolectric's
 * shadows: it advertises to LE scans, accepts connectGatt, offers its GATT services, records every
 * characteristic and descriptor write, and answers in its family's protocol with notifications.
 * The app's own connection code runs unchanged against it.
 */
package com.melridor.bluetooth.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleDeviceStandIn {

    /** What the device does with a frame the app wrote. */
    public interface Protocol {
        void onWrite(BleDeviceStandIn device, byte[] frame);
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    public final String mac;
    /** Every value the app wrote to a characteristic, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    /** Every CCCD value the app wrote, in order. */
    public final List<byte[]> descriptorWrites = new ArrayList<>();
    /** Session byte handed to the app (Care and watch families). */
    public byte session = 0x07;
    /** Version text the device reports. */
    public String version = "3.00.06";
    /** False: segments (2C) get no acknowledgement. */
    public boolean ackSegments = true;
    /** The firmware image a DFU update sent (Care DFU frames, or the bootloader's packets). */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int dfuSize, dfuFrames, dfuReceipt;
    private boolean dfuExpectSize, dfuReceiving;
    /** True: a watch not paired yet answers the bare register frame {00 01} with its pair code. */
    public boolean unregistered = false;
    /** True: each CCCD write is confirmed a moment later, as over the air, not at once. */
    public boolean slowDescriptors = false;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic replyCharacteristic;
    private Protocol protocol;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public BleDeviceStandIn(String mac) {
        this.mac = mac;
    }

    // ******************** Families ******************** //

    public static UUID vendor(String id) {
        return UUID.fromString("0000" + id + "-2d2e-4546-494c-52554f594f47");
    }

    public static UUID sig(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Care band: vendor service nn78 (nn79 notify, nn80 write) and the battery service. */
    public static BleDeviceStandIn careBand(String mac, String nn) {
        final BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(vendor(nn + "78"))
                .characteristic(vendor(nn + "79"), NOTIFY, true)
                .characteristic(vendor(nn + "80"), WRITE, false)
                .service(sig("180f"))
                .characteristic(sig("2a19"), READ | NOTIFY, false);
        d.protocol = new Protocol() {
            @Override
            public void onWrite(BleDeviceStandIn dev, byte[] f) {
                switch (f[0]) {
                    case 0x01: // register (1 byte) or login
                        if (f.length == 1) dev.reply(0x03, 0x10, 0x27, 0, 0, 1, 2, 3, 4, dev.session);
                        else dev.reply(0x02, dev.session);
                        break;
                    case 0x09: // date and time
                        dev.reply(0x13, dev.session);
                        break;
                    case 0x0D: // info request: 01 version, 02 serial
                        dev.replyText(new byte[]{0x0E, dev.session, f[2]}, f[2] == 1 ? dev.version : "SN0001");
                        break;
                    case 0x11:
                        dev.reply(0x12, dev.session);
                        break;
                    case 0x20:
                        dev.reply(0x21, dev.session);
                        break;
                    case 0x2C:
                        if (dev.ackSegments) dev.reply(0x2D, dev.session);
                        break;
                    case 0x34:
                        dev.careDfu(f);
                        break;
                }
            }
        };
        return d;
    }

    /** Watch family: vendor service nn78 (nn81 notify, nn82 write); frames start with a header byte. */
    public static BleDeviceStandIn watch(String mac, String nn) {
        BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(vendor(nn + "78"))
                .characteristic(vendor(nn + "81"), NOTIFY, true)
                .characteristic(vendor(nn + "82"), WRITE, false);
        d.protocol = new Protocol() {
            @Override
            public void onWrite(BleDeviceStandIn dev, byte[] f) {
                if (f.length < 2) return;
                switch (f[1]) {
                    case 0x01: // login {0 1}
                        if (dev.unregistered && f.length == 2) dev.reply(0x00, 0x03, 0x10, 0x27, 0, 0, 1, 2, 3, 4, dev.session);
                        else dev.reply(0x00, 0x02, dev.session);
                        break;
                    case 0x09:
                        dev.reply(0x00, 0x13);
                        break;
                    case 0x0D:
                        dev.replyText(new byte[]{0x00, 0x0E, dev.session, f[3]}, f[3] == 1 ? dev.version : "SN0001");
                        break;
                }
            }
        };
        return d;
    }

    /** GoWatch 790: UART-style service, 0002 write/indicate, 0003 and 0004 notify; no header byte. */
    public static BleDeviceStandIn goWatch790(String mac) {
        BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
                .characteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), WRITE | INDICATE, false)
                .characteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), NOTIFY, true)
                .characteristic(UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e"), NOTIFY, false);
        d.protocol = new Protocol() {
            @Override
            public void onWrite(BleDeviceStandIn dev, byte[] f) {
                if (f[0] == 0x09) dev.reply(0x13);
                else if (f[0] == 0x0D) dev.replyText(new byte[]{0x0E, f[1]}, f[1] == 1 ? dev.version : "SN0001");
            }
        };
        return d;
    }

    /** GoWatch XPRO2: service 18b0, 2bb1 (write) and 2bb0 (answers); ASCII protocol. */
    public static BleDeviceStandIn xpro2(String mac) {
        BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(sig("18b0"))
                .characteristic(sig("2bb1"), WRITE | INDICATE, false)
                .characteristic(sig("2bb0"), READ | NOTIFY, true);
        d.protocol = new Protocol() {
            @Override
            public void onWrite(BleDeviceStandIn dev, byte[] f) {
                String text = new String(f, Charset.forName("ISO-8859-1"));
                if (text.startsWith("TIMESYNC,")) dev.replyText(new byte[0], "TIMESYNC,\0");
                else if (text.startsWith("GETFWV,")) dev.replyText(new byte[0], "GETFWV," + dev.version);
            }
        };
        return d;
    }

    /** Fit (service 1802, 2a06) or FitPlus (service fff0, fff4): one characteristic both ways. */
    public static BleDeviceStandIn fit(String mac, boolean plus) {
        BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(sig(plus ? "fff0" : "1802"))
                .characteristic(sig(plus ? "fff4" : "2a06"), WRITE | READ | NOTIFY, true);
        return d;
    }

    /** Care One: service 3a01, 3a02 write/indicate, 3a03 and 3a04 notify. */
    public static BleDeviceStandIn careOne(String mac) {
        BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(vendor("3a01"))
                .characteristic(vendor("3a02"), WRITE | INDICATE, false)
                .characteristic(vendor("3a03"), NOTIFY, true)
                .characteristic(vendor("3a04"), NOTIFY, false);
        d.protocol = new Protocol() {
            @Override
            public void onWrite(BleDeviceStandIn dev, byte[] f) {
                if (f.length >= 2 && f[0] == 0x04 && f[1] == 0x01) dev.reply(0x04, 0x01);
                else if (f.length >= 2 && f[0] == 0x04 && f[1] == 0x02) dev.reply(0x02, 0x01, 0, 0, 0x04, 0, 0, 0x55);
                else if (f.length >= 2 && f[0] == 0x03 && f[1] == 0x01) dev.reply(0x03, 0x01);
            }
        };
        return d;
    }

    /**
     * A band waiting in its bootloader (legacy DFU): service 1530, control point 1531 (answers
     * {10 op 01}, receipts {11 bytes}), packet 1532 (the image size after START, then the image).
     */
    public static BleDeviceStandIn bootloader(String mac) {
        BleDeviceStandIn d = new BleDeviceStandIn(mac);
        d.service(UUID.fromString("00001530-1212-efde-1523-785feabcd123"))
                .characteristic(UUID.fromString("00001531-1212-efde-1523-785feabcd123"), WRITE | NOTIFY, true)
                .characteristic(UUID.fromString("00001532-1212-efde-1523-785feabcd123"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        d.protocol = new Protocol() {
            @Override
            public void onWrite(final BleDeviceStandIn dev, byte[] f) {
                if (dev.dfuExpectSize) {
                    dev.dfuExpectSize = false;
                    dev.dfuSize = (f[0] & 0xFF) | (f[1] & 0xFF) << 8 | (f[2] & 0xFF) << 16 | (f[3] & 0xFF) << 24;
                    dev.reply(0x10, 0x01, 0x01);
                } else if (dev.dfuReceiving) {
                    dev.image.write(f, 0, f.length);
                    dev.dfuReceiving = dev.image.size() < dev.dfuSize;
                    if (!dev.dfuReceiving) dev.reply(0x10, 0x03, 0x01);
                    else if (++dev.dfuFrames % dev.dfuReceipt == 0) dev.reply(0x11, dev.image.size(), 0, 0, 0);
                } else if (f[0] == 0x01) {
                    dev.dfuExpectSize = true;
                } else if (f[0] == 0x08) {
                    dev.dfuReceipt = f[1];
                } else if (f[0] == 0x03) {
                    dev.dfuReceiving = true;
                } else if (f[0] == 0x04) {
                    dev.reply(0x10, 0x04, 0x01);
                } else if (f[0] == 0x05) { // activate and reset: the band restarts
                    dev.main.post(new Runnable() {
                        @Override
                        public void run() {
                            dev.dropLink();
                        }
                    });
                }
            }
        };
        return d;
    }

    /** Care DFU {34 sess n op param[n]}: {35 sess 01 op 01}, or {35 sess 02 06 01} after each receipt window. */
    private void careDfu(byte[] f) {
        int op = f[3];
        if (op == 0x02) dfuSize = (f[4] & 0xFF) | (f[5] & 0xFF) << 8 | (f[6] & 0xFF) << 16 | (f[7] & 0xFF) << 24;
        if (op == 0x03) dfuReceipt = f[4];
        if (op == 0x05) { // activate and reset: the band restarts
            main.post(new Runnable() {
                @Override
                public void run() {
                    dropLink();
                }
            });
            return;
        }
        if (op == 0x06) {
            image.write(f, 4, f.length - 4);
            if (image.size() < dfuSize) {
                if (++dfuFrames % dfuReceipt == 0) reply(0x35, session, 0x02, 0x06, 0x01);
                return;
            }
        }
        reply(0x35, session, 0x01, op, 0x01);
    }

    // ******************** Setup ******************** //

    private BleDeviceStandIn service(UUID uuid) {
        services.add(new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        return this;
    }

    private BleDeviceStandIn characteristic(UUID uuid, int properties, boolean replies) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        services.get(services.size() - 1).addCharacteristic(ch);
        if (replies) replyCharacteristic = ch;
        return this;
    }

    /**
     * Makes the device reachable and points the connection at it: a fresh adapter and the given
     * context, its address and register code. The next connectGatt to this address reaches here.
     */
    public void attach(Context context, GattConnectionBase connection, byte[] registerCode) {
        attach(context);
        connection.closeConnection();
        connection.mBluetoothAdapter = null;
        connection.setApplicationContext(context);
        connection.initialize();
        connection.start();
        connection.setDeviceAddress(mac, registerCode);
    }

    /** Makes the device reachable: the next connectGatt to its address reaches here. */
    public void attach(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(ch);
            }
        }
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // The link comes up a moment later, as it does over the air.
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(mac);
            }
        });
    }

    // ******************** Device side ******************** //

    /** Sends an advertisement to every running LE scan. */
    public void advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** A notification on the device's reply characteristic. */
    public void notifyApp(byte[] value) {
        notifyApp(replyCharacteristic.getUuid(), value);
    }

    public void notifyApp(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic ch = find(characteristic);
        ch.setValue(value);
        appCallback.onCharacteristicChanged(gatt, ch);
    }

    /** The device drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    public boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    public int connectCount() {
        return device == null ? 0 : shadowOf(device).getBluetoothGatts().size();
    }

    public byte[] lastWrite() {
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    /** First write whose leading bytes are prefix, or null. */
    public byte[] writeStartingWith(int... prefix) {
        for (byte[] w : writes) {
            boolean match = w.length >= prefix.length;
            for (int i = 0; match && i < prefix.length; i++) match = w[i] == (byte) prefix[i];
            if (match) return w;
        }
        return null;
    }

    private void reply(int... bytes) {
        final byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isLinked()) notifyApp(value);
            }
        });
    }

    /** head, then the text's length (unless head is empty), then the text. */
    private void replyText(byte[] head, String text) {
        byte[] body = text.getBytes(Charset.forName("UTF-8"));
        int extra = head.length == 0 ? 0 : 1;
        int[] frame = new int[head.length + extra + body.length];
        for (int i = 0; i < head.length; i++) frame[i] = head[i];
        if (extra == 1) frame[head.length] = body.length;
        for (int i = 0; i < body.length; i++) frame[head.length + extra + i] = body[i];
        reply(frame);
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
            if (ch != null) return ch;
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /** Runs everything due on the main looper, including what the device answers. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The app's side of the link, as the device sees it: every write is recorded and answered. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            descriptorWrites.add(descriptor.getValue().clone());
            if (!slowDescriptors) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            } else {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        appCallback.onDescriptorWrite(g, descriptor, status);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            appCallback.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] frame = Arrays.copyOf(ch.getValue(), ch.getValue().length);
            writes.add(frame);
            // The device takes the frame before the app hears that it was written.
            if (protocol != null && frame.length > 0) protocol.onWrite(BleDeviceStandIn.this, frame);
            appCallback.onCharacteristicWrite(g, ch, status);
        }
    }
}
