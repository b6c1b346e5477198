package com.melridor.bluetooth.ble.connection.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melridor.bluetooth.ble.connection.base.BleConnection;
import com.melridor.contract.AppState;
import com.melridor.contract.AppState.DeviceType2;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Root of every GATT connection: connects to one device by MAC address (optionally after an LE scan
 * that records its advertisement), discovers services, lets the subclass locate its
 * characteristics, enables notifications (one CCCD write at a time), and publishes what the device
 * sends as in-app broadcasts: notifications on the data action, the battery characteristic on the
 * battery action, confirmed writes on the write action, each with the bytes under
 * "RECEIVE_RAW_DATA" (and, from 4 bytes on, "Receive_Care_Type" = byte 0 * 256 + byte 3). A link
 * lost without disconnect() sends the disconnect action and asks handleConnectionMode() whether to
 * reconnect.
 */
public abstract class GattConnectionBase implements BleConnection {

    public static final String RECEIVE_RAW_DATA = "RECEIVE_RAW_DATA";
    public static final String RECEIVE_CARE_TYPE = "Receive_Care_Type";

    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String BATTERY_LEVEL_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final long SCAN_TIMEOUT_MS = 10 * 1000;
    private static final long RECONNECT_DELAY_MS = 3 * 1000;

    // ******************** Public fields ******************** //

    /** Set by initialize(); null means the connection was never initialised. */
    public BluetoothAdapter mBluetoothAdapter = null;
    /** Time (ms) of the last connect attempt. */
    public long lastConnectTime = 0;
    /** The stored device-name key (DB rows, preference files). */
    public final String DEVICE_NAME;

    // ******************** Subclass state ******************** //

    protected BluetoothGatt mBluetoothGatt = null;
    protected long readyTime = 0;
    protected final String disconnectAction;
    protected final String discoverFailedAction;
    protected final String dataAvailableAction;
    protected final String batteryAction;
    protected final String dataWriteAction;
    protected final String rssiAction;

    protected ConnectionState connectionState = ConnectionState.Disconnected;
    protected boolean isConnected = false;
    protected boolean isHandshaking = false;
    /** True after disconnect(): the link loss that follows is wanted, so nothing reconnects. */
    protected boolean skipModeHandling = false;
    protected boolean pairingStarted = false;
    protected byte[] savedRegisterCode = null;
    protected String deviceKey = null;
    protected DeviceType2 deviceType;
    /** Session byte the device hands out; stamped into the frames sent to it. */
    protected byte sessionId = 0;
    protected int firstHeaderSize = 0;
    protected int firstPayloadSize = 20;
    protected int nextHeaderSize = 0;
    protected int nextPayloadSize = 20;
    /** Data on this characteristic goes out on the battery action instead of the data action. */
    protected String batteryUuid = BATTERY_LEVEL_UUID;
    protected AppState.ConnectionMode connectionMode = AppState.ConnectionMode.Both;

    // ******************** Private state ******************** //

    private final int code;
    private final String tag;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context = null;
    private String macAddress = null;
    private Object listener = null;
    private byte[] broadcastData = null;
    private boolean scanning = false;
    private boolean autoReconnect = false;
    private boolean reconnectScan = false;
    private boolean notificationsEnabled = false;
    private boolean descriptorPending = false;
    private final LinkedList<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

    public GattConnectionBase(DeviceType2 device, String name,
                              String disconnectAction,
                              String discoverFailedAction,
                              String dataAvailableAction,
                              String batteryAction,
                              String dataWriteAction,
                              String rssiAction,
                              int code,
                              String tag) {
        this.deviceType = device;
        this.DEVICE_NAME = name;
        this.disconnectAction = disconnectAction;
        this.discoverFailedAction = discoverFailedAction;
        this.dataAvailableAction = dataAvailableAction;
        this.batteryAction = batteryAction;
        this.dataWriteAction = dataWriteAction;
        this.rssiAction = rssiAction;
        this.code = code;
        this.tag = tag;
    }

    // ******************** Public API ******************** //

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setApplicationContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /** Gets the adapter; false when the context or Bluetooth is missing. */
    public boolean initialize() {
        if (mBluetoothAdapter == null && context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                mBluetoothAdapter = manager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    public void start() {
        prepare();
    }

    public void setListener(String key, Object listener) {
        this.deviceKey = key;
        this.listener = listener;
    }

    /** The MAC to connect to and the code sent on ready (null: register as a new device). */
    public void setDeviceAddress(String mac, byte[] registerCode) {
        this.macAddress = mac;
        this.savedRegisterCode = registerCode;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return DEVICE_NAME;
    }

    public DeviceType2 getDeviceType() {
        return deviceType;
    }

    /** The actions this connection publishes: disconnect, data, battery, confirmed write (in this order). */
    public String[] getActions() {
        return new String[]{disconnectAction, dataAvailableAction, batteryAction, dataWriteAction};
    }

    /** The advertisement last seen from the device while scanning; null if none was seen. */
    public byte[] getBroadcastData() {
        return broadcastData;
    }

    /**
     * Connects to the stored address. With scanFirst the device is looked for in an LE scan first
     * (its advertisement is kept); after SCAN_TIMEOUT_MS the link is requested anyway.
     */
    @Override
    public boolean connect(boolean autoReconnect, boolean scanFirst) {
        setAutoReconnect(autoReconnect, scanFirst);
        skipModeHandling = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        if (!initialize() || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return false;
        }
        lastConnectTime = System.currentTimeMillis();
        if (scanFirst) {
            cancelScan();
            connectionState = ConnectionState.Connecting;
            scanning = mBluetoothAdapter.startLeScan(leScanCallback);
            if (scanning) {
                mainHandler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS);
                return true;
            }
        }
        return connectGatt();
    }

    /** Connects at once to mac, sending registerCode on ready (the DFU service's login). */
    public boolean connect(String mac, byte[] registerCode) {
        setDeviceAddress(mac, registerCode);
        return connect(autoReconnect, false);
    }

    public void setAutoReconnect(boolean autoReconnect, boolean scanFirst) {
        this.autoReconnect = autoReconnect;
        this.reconnectScan = scanFirst;
    }

    /** Drops the link on purpose: no disconnect broadcast and no reconnect follow. */
    @Override
    public void disconnect() {
        skipModeHandling = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        cancelScan();
        isConnected = false;
        connectionState = ConnectionState.Disconnected;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /** disconnect() and also frees the GATT client. */
    public void closeConnection() {
        disconnect();
        closeGatt();
        release();
    }

    @Override
    public boolean isConnected() {
        return isConnected && connectionState != ConnectionState.Disconnected;
    }

    public void cancelScan() {
        mainHandler.removeCallbacks(scanTimeoutRunnable);
        if (scanning && mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
        scanning = false;
    }

    public void clearPendingCommands() {
        descriptorQueue.clear();
    }

    /** Frees the previous GATT client and handles so a new link starts clean. */
    public void prepareConnection() {
        cancelScan();
        closeGatt();
        reset();
    }

    // ******************** Lifecycle hooks ******************** //

    public void prepare() {
        initialize();
    }

    public void release() {
        closeGatt();
    }

    public void reset() {
        readyTime = 0;
        isHandshaking = false;
        pairingStarted = false;
        notificationsEnabled = false;
        descriptorPending = false;
        descriptorQueue.clear();
    }

    // ******************** Subclass hooks ******************** //

    /** Services are discovered: locate the characteristics and get the device ready. */
    protected abstract void handleServicesDiscovered(BluetoothGatt gatt, int status);

    protected abstract boolean locateCharacteristics(List<BluetoothGattService> gattServices);

    protected abstract boolean allCharacteristicsFound();

    /** Raw write to the device. */
    protected abstract void writeBytes(byte[] data);

    protected void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /** All CCCD writes queued by enableNotifications() are done. */
    protected void onNotificationsEnabled() {
    }

    protected void onDeviceReady() {
    }

    /** The link dropped (not by disconnect()): reconnect while auto-reconnect is on. */
    protected void handleConnectionMode() {
        if (!skipModeHandling && autoReconnect) {
            reconnect(true, reconnectScan);
        }
    }

    /**
     * Data from the device. ch == null publishes uuid itself as an action; otherwise the value goes
     * out on the battery action (battery characteristic) or the data action.
     */
    protected void onCharacteristicData(String uuid, BluetoothGattCharacteristic ch) {
        if (ch == null) {
            notifyAction(uuid, null);
            return;
        }
        notifyAction(uuid.equalsIgnoreCase(batteryUuid) ? batteryAction : dataAvailableAction, ch.getValue());
    }

    /** The device asked for the time: it accepted the login, so the link is Connected. */
    protected void onTimeRequest() {
        pairingStarted = false;
        connectionState = ConnectionState.Connected;
        notifyStateChanged();
    }

    // ******************** Helpers for subclasses ******************** //

    protected AppState.ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /** Sets the reconnect policy and, when the link is down, reconnects after a short delay. */
    protected void reconnect(boolean autoReconnect, boolean scanFirst) {
        setAutoReconnect(autoReconnect, scanFirst);
        mainHandler.removeCallbacks(reconnectRunnable);
        if (autoReconnect && !skipModeHandling && !isConnected() && macAddress != null) {
            mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
        }
    }

    /** Turns on notification/indication of every notifiable characteristic, one CCCD at a time. */
    protected void enableNotifications() {
        if (mBluetoothGatt == null || notificationsEnabled) return;
        notificationsEnabled = true;
        descriptorQueue.clear();
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                int props = ch.getProperties();
                BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD_UUID);
                if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0 && cccd != null) {
                    descriptorQueue.add(cccd);
                }
            }
        }
        writeNextDescriptor();
    }

    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
        if (mBluetoothGatt == null || cccd == null) return false;
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        cccd.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : cccdValue(characteristic));
        return mBluetoothGatt.writeDescriptor(cccd);
    }

    protected void handleDiscoveryFailed() {
        log("service discovery failed");
        notifyAction(discoverFailedAction, null);
    }

    /** Publishes connectionState; the device ending the session goes out as the disconnect action. */
    protected void notifyStateChanged() {
        log("state " + connectionState);
        if (connectionState == ConnectionState.Disconnected) {
            notifyAction(disconnectAction, null);
        }
    }

    /** A command could not be written: reported as a lost link. */
    protected void notifyConnectionFailure(String key, Object unused) {
        log("write failed" + (key == null ? "" : " (" + key + ")"));
        notifyAction(disconnectAction, null);
    }

    protected void notifyAction(String action, byte[] data) {
        Context ctx = getContext();
        if (ctx == null || action == null) return;
        Intent intent = new Intent(action);
        intent.setPackage(ctx.getPackageName());
        if (data != null) {
            intent.putExtra(RECEIVE_RAW_DATA, data);
            if (data.length >= 4) {
                intent.putExtra(RECEIVE_CARE_TYPE, ((data[0] & 0xFF) << 8) | (data[3] & 0xFF));
            }
        }
        ctx.sendBroadcast(intent);
    }

    protected void log(String message) {
        Log.d(tag, DEVICE_NAME + " (" + code + "): " + message);
    }

    // ******************** Private ******************** //

    private boolean connectGatt() {
        if (context == null || !initialize() || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return false;
        }
        closeGatt();
        reset();
        isConnected = false;
        connectionState = ConnectionState.Connecting;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
        if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
        log("connectGatt " + macAddress);
        return mBluetoothGatt != null;
    }

    private void closeGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private void onLinkLost() {
        boolean wanted = skipModeHandling;
        isConnected = false;
        connectionState = ConnectionState.Disconnected;
        closeGatt();
        reset();
        log("link lost" + (wanted ? " (requested)" : ""));
        if (!wanted) {
            notifyAction(disconnectAction, null);
            handleConnectionMode();
        }
    }

    private void writeNextDescriptor() {
        while (!descriptorQueue.isEmpty() && mBluetoothGatt != null) {
            BluetoothGattDescriptor cccd = descriptorQueue.poll();
            BluetoothGattCharacteristic ch = cccd.getCharacteristic();
            mBluetoothGatt.setCharacteristicNotification(ch, true);
            cccd.setValue(cccdValue(ch));
            descriptorPending = true;
            if (mBluetoothGatt.writeDescriptor(cccd)) {
                return;
            }
            descriptorPending = false;
        }
        if (mBluetoothGatt != null) {
            onNotificationsEnabled();
        }
    }

    private static byte[] cccdValue(BluetoothGattCharacteristic ch) {
        int props = ch.getProperties();
        return (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    }

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!skipModeHandling && !isConnected()) {
                connect(autoReconnect, reconnectScan);
            }
        }
    };

    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            cancelScan();
            connectGatt();
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanning && device != null && device.getAddress().equalsIgnoreCase(macAddress)) {
                broadcastData = scanRecord;
                cancelScan();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectGatt();
                    }
                });
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mBluetoothGatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                log("connected, discovering services");
                if (!gatt.discoverServices()) {
                    handleDiscoveryFailed();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                onLinkLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleServicesDiscovered(gatt, status);
            } else {
                handleDiscoveryFailed();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != mBluetoothGatt) return;
            onDescriptorWritten(gatt, descriptor, status);
            if (descriptorPending) {
                descriptorPending = false;
                writeNextDescriptor();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != mBluetoothGatt) return;
            onCharacteristicData(characteristic.getUuid().toString(), characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS) return;
            onCharacteristicData(characteristic.getUuid().toString(), characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristic.setValue(value);
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS) return;
            notifyAction(dataWriteAction, characteristic.getValue());
        }
    };

    protected static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.US);
    }
}
