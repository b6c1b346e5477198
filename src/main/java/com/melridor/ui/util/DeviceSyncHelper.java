package com.melridor.ui.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.device.DeviceStatusConnection;
import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.bluetooth.ble.connection.device.FirmwareVersionConnection;
import com.melridor.bluetooth.ble.connection.device.FitDataTask;
import com.melridor.bluetooth.ble.connection.device.TimeSyncTask;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.ble.connection.profile.PulseDeviceManager;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.command.WatchCommands;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.DeviceSetupTask;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The one device-sync controller of the app (ContractHelper.getController). It holds the state of
 * the running sync: whether it is busy, with which device, for which listener, and the error code
 * of the last failure. Only one sync runs at a time.
 * <p>
 * A sync connects the model's connection anew, so the device logs in and runs its handshake as its
 * connection does it (the watch connections, seeing a sync own them, ask for the profile instead,
 * and the sync then sets their time and asks their version). What the device reports (firmware
 * version, battery) is read from the connection's broadcasts, the paired devices are stored with
 * DataSyncManager (Database) and, since the synced one changed, sent to the cloud (Cloud). The
 * listener hears onStatus (connecting, reading, uploading: 1..3 of 3) and onProgress, then one of
 * onSuccess, onFailed (stored, but the upload failed) or onError, on the main thread. The device's
 * step, sleep and weight records are not read: their formats are not in the app.
 */
public class DeviceSyncHelper {

    public static final int STATE_IDLE = 0;
    public static final int STATE_SYNCING = 1;

    private static final long TIMEOUT_MS = 30 * 1000;
    private static final int STEPS = 3;

    private static DeviceSyncHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private int busyState = STATE_IDLE;
    private DeviceType2 deviceType;
    private SyncStateListener syncCallback;
    private int errorCode;

    // The running sync. run counts the syncs, so an answer that arrives after its sync ended is dropped.
    private int run = 0;
    private int step = 0;
    private Context context;
    private GattConnectionBase connection;
    private BroadcastReceiver receiver;
    private String version;
    private String battery;

    /**
     * Progress and outcome of one device sync.
     */
    public abstract static class SyncStateListener {
        public abstract void onSuccess();

        public abstract void onError(int code, String msg);

        public abstract void onStatus(String text, int step, int total);

        public void onFailed(int successCount, int failCount) {
        }

        public void onProgress(int device, int percent) {
        }
    }

    private DeviceSyncHelper() {
    }

    /**
     * The shared instance. A non-null activity becomes the one the sync reports to.
     */
    public static synchronized DeviceSyncHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new DeviceSyncHelper();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public synchronized boolean isBusy() {
        return busyState != STATE_IDLE;
    }

    public synchronized int getBusyState() {
        return busyState;
    }

    public synchronized DeviceType2 getDeviceType() {
        return deviceType;
    }

    public synchronized SyncStateListener getSyncCallback() {
        return syncCallback;
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Starts syncing the device for this listener. Callers check isBusy first; while a sync runs,
     * another request is ignored and the running sync goes on. The work starts on the main thread
     * after this returns.
     */
    public synchronized void sync(DeviceType2 type, SyncStateListener listener) {
        if (isBusy()) {
            return;
        }
        busyState = STATE_SYNCING;
        deviceType = type;
        syncCallback = listener;
        errorCode = 0;
        final int current = ++run;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == run) {
                    start();
                }
            }
        });
    }

    /**
     * Ends the running sync without a report; what the device or the cloud answers later is
     * ignored. The connection itself stays as it is.
     */
    public synchronized void stopSync() {
        run++;
        end();
    }

    // ******************** Device ******************** //

    private void start() {
        context = AlarmScheduler.getAppContext() != null ? AlarmScheduler.getAppContext()
                : activity != null ? activity.getApplicationContext() : null;
        DeviceInfo device = context == null ? null : ContractHelper.getInstance(context).getDeviceInfo(ContractHelper.getDeviceTypeName(deviceType));
        if (device == null) {
            fail(28, "DEVICE NOT FOUND");
            return;
        }
        version = null;
        battery = null;
        status(R.string.sync_status_connecting, 1);
        handler.postDelayed(timeout, TIMEOUT_MS);

        if (deviceType == DeviceType2.MelriDorCare2HR) {
            listen("ACTION_DEVICE_STATE_CONNECT", "ACTION_BLE_TASK_SUCCESS");
            if (BleConnectionHelper.isConnected()) {
                BleConnectionHelper.getDeviceInfo();
            } else {
                BleConnectionHelper.connectBindDevice();
            }
            return;
        }
        if (deviceType == DeviceType2.MelriDorPulse) {
            listen("ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND", "ACTION_PULSE_READ_DATA_ERROR", "ACTION_PULSE_READ_DATA_TIMEOUT",
                    "ACTION_PULSE_DEVICE_CONNECTION_LOST", "ACTION_PULSE_DEVICE_CONNECTED", "ACTION_PULSE_HANDLE_OTHER_MESSAGE",
                    "ACTION_PULSE_SET_CURRENT_USER");
            PulseDeviceManager.startScan(context);
            PulseDeviceManager.restartScan();
            return;
        }

        connection = DeviceSetupTask.getConnection(deviceType);
        String[] actions = Arrays.copyOf(connection.getActions(), 5);
        actions[4] = "ACTION_CONNECT_FIT_PLUS";
        listen(actions);
        connection.setApplicationContext(context);
        connection.disconnect();
        connection.setDeviceAddress(device.getMacAddress(), loginCode(device));
        if (!connection.connect(true, false)) {
            fail(28, "DEVICE NOT FOUND");
        }
    }

    /** The login code {01 01 pairTime(LE) d1..d4} of the pairing, or null when none was stored. */
    private static byte[] loginCode(DeviceInfo device) {
        try {
            JSONObject details = new JSONObject(device.getDeviceJson());
            String pairCode = details.optString("pairCode");
            String pairTime = details.optString("pairTime");
            if (pairCode.length() != 4 || pairTime.length() == 0) {
                return null;
            }
            byte[] code = new byte[10];
            code[0] = 0x01;
            code[1] = 0x01;
            System.arraycopy(ContractHelper.toIntBytes(Integer.parseInt(pairTime), ByteOrder.LITTLE_ENDIAN), 0, code, 2, 4);
            for (int i = 0; i < 4; i++) {
                code[6 + i] = (byte) (pairCode.charAt(i) - '0');
            }
            return code;
        } catch (Exception e) {
            return null;
        }
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        final int current = run;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (current == run) {
                    onDeviceAction(intent);
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    /** What the device sent, as its connection publishes it; the frame layouts are the connections' own. */
    private void onDeviceAction(Intent intent) {
        String action = intent.getAction();
        byte[] raw = intent.getByteArrayExtra(GattConnectionBase.RECEIVE_RAW_DATA);
        if (connection == null) {
            onVendorAction(action, intent);
            return;
        }
        String[] actions = connection.getActions();
        if (action.equals(actions[0])) {
            fail(13, "DEVICE_DISCONNECTED");
            return;
        }
        if (step == 1) {
            status(R.string.sync_status_reading, 2);
        }
        boolean isData = action.equals(actions[1]) || action.equals(actions[2]);
        boolean isWrite = action.equals(actions[3]);
        int length = raw == null ? 0 : raw.length;

        if (connection instanceof FindPhoneConnection) {
            // Care band: its login handshake sets the time and asks the version (0E sess 01 len
            // text); then the battery is asked, which comes on the battery characteristic.
            if (action.equals(actions[2]) && length > 0 && version != null) {
                battery = String.valueOf(raw[0]);
                finishDevice();
            } else if (action.equals(actions[1]) && version == null) {
                version = text(raw, 0x0E, 2, 3);
                if (version != null) {
                    CareCommands.getBatteryInfo(deviceType);
                }
            }
        } else if (connection instanceof FirmwareVersionConnection) {
            // GoWatch 790: its handshake ends with 0E 01 len version.
            if (isData && (version = text(raw, 0x0E, 1, 2)) != null) {
                finishDevice();
            }
        } else if (connection instanceof TimeSyncTask) {
            // XPRO2: after the time sync the connection asks "GETFWV,", answered "GETFWV," + version.
            String answer = raw == null ? "" : new String(raw, Charset.forName("UTF-8"));
            if (isData && answer.startsWith("GETFWV,")) {
                version = answer.substring(7);
                finishDevice();
            }
        } else if (connection instanceof DeviceStatusConnection) {
            // Care One: 02 01 x x fw x x battery (the connection stores it and sets the time), then
            // the time is acknowledged with 03 01.
            if (isData && length >= 8 && raw[0] == 0x02 && raw[1] == 0x01) {
                version = String.valueOf(raw[4] & 0xFF);
                battery = String.valueOf(raw[7] & 0xFF);
            } else if (isData && length >= 2 && raw[0] == 0x03 && raw[1] == 0x01) {
                finishDevice();
            }
        } else if (connection instanceof FitDataTask) {
            // Fit: the time (77 74 ...) is written on connecting; FitPlus: the connection reports
            // itself connected. Neither scale's readings are parsed by the app.
            if ((isWrite && length >= 2 && raw[0] == 0x77 && raw[1] == 0x74) || action.equals("ACTION_CONNECT_FIT_PLUS")) {
                finishDevice();
            }
        } else if (length > 1 && (raw[0] & 0xC0) == 0) {
            // Watch family (single frames, header byte first). Owned by this sync, the connection
            // asks for the profile (00 38) on login; its answer is not parsed by the app, so the
            // sync sets the time, answers the flag request (13) and reads 0E sess 01 len version.
            if (isWrite && raw[1] == 0x38) {
                WatchCommands.syncDateTime(deviceType);
            } else if (isData && raw[1] == 0x13) {
                WatchCommands.sendFlagOn(deviceType);
            } else if (isData && (version = text(Arrays.copyOfRange(raw, 1, length), 0x0E, 2, 3)) != null) {
                finishDevice();
            }
        }
    }

    /** Care 2 HR (vendor library) and the Pulse meter (vendor library), as pairing drives them. */
    private void onVendorAction(String action, Intent intent) {
        if (step == 1) {
            status(R.string.sync_status_reading, 2);
        }
        switch (action) {
            case "ACTION_DEVICE_STATE_CONNECT":
                BleConnectionHelper.getDeviceInfo();
                break;
            case "ACTION_BLE_TASK_SUCCESS":
                version = BleConnectionHelper.deviceInfo.optString("version", null);
                finishDevice();
                break;
            case "ACTION_PULSE_DEVICE_CONNECTED":
                PulseDeviceManager.sendUpdateTimestamp();
                break;
            case "ACTION_PULSE_HANDLE_OTHER_MESSAGE":
                if (intent.getIntExtra("RECEIVE_INTEGER", 0) == 1967) {
                    PulseDeviceManager.sendGetRecordsFrom(0);
                }
                break;
            case "ACTION_PULSE_SET_CURRENT_USER":
                finishDevice();
                break;
            default:
                fail(28, intent.getStringExtra("RECEIVE_STRING"));
                break;
        }
    }

    /**
     * The text of an info frame: raw[0] = op, raw[sub] = 1 (version), raw[len] = its length, the
     * text after it. Null for any other frame or a length that does not fit.
     */
    private static String text(byte[] raw, int op, int sub, int len) {
        if (raw == null || raw.length <= len || raw[0] != op || raw[sub] != 1 || raw[len] < 0 || raw[len] > raw.length - len - 1) {
            return null;
        }
        return new String(raw, len + 1, raw[len], Charset.forName("UTF-8"));
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail(29, "WRITE_COMMAND_TO_DEVICE_TIMEOUT:" + (step == 1 ? "Connect" : "Sync"));
        }
    };

    // ******************** Store and upload ******************** //

    /**
     * The device is read: the paired devices are stored with what it reported and this sync's time,
     * then sent to the cloud, which stores them again marked as uploaded.
     */
    private void finishDevice() {
        release();
        status(R.string.sync_status_uploading, 3);
        final int current = run;
        final ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>(ContractHelper.getInstance(context).getDevices());
        String name = ContractHelper.getDeviceTypeName(deviceType);
        for (DeviceInfo device : devices) {
            if (device.getDeviceName().equals(name)) {
                try {
                    JSONObject details = new JSONObject(device.getDeviceJson());
                    if (version != null) {
                        details.put("firmwareVersion", version);
                    }
                    device.setDeviceJson(details.toString());
                } catch (JSONException e) {
                    // The stored details stay as they are.
                }
                if (battery != null) {
                    device.setBatteryLevel(battery);
                }
                device.setLastSyncTime(new Date());
                device.setUploaded(false);
            }
        }
        final DataSyncManager manager = new DataSyncManager();
        manager.uploadDevices(context, DataSyncManager.SyncTarget.Database, devices, new CommentListeners.CloudSyncCallback() {
            @Override
            public void onSuccess() {
                manager.uploadDevices(context, DataSyncManager.SyncTarget.Cloud, devices, new CommentListeners.CloudSyncCallback() {
                    @Override
                    public void onSuccess() {
                        finish(current, 0, null, true);
                    }

                    @Override
                    public void onError(int code, String message) {
                        finish(current, code, message, true);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                finish(current, code, message, false);
            }
        });
    }

    /**
     * The outcome, on the main thread (the cloud answers on its own thread). A failure after the
     * device part was stored is reported as onFailed(1 succeeded, 1 failed).
     */
    private void finish(final int current, final int code, final String message, final boolean stored) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current != run) {
                    return;
                }
                if (code == 0) {
                    SyncStateListener listener = syncCallback;
                    end();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else if (stored) {
                    SyncStateListener listener = syncCallback;
                    end();
                    errorCode = code;
                    if (listener != null) {
                        listener.onFailed(1, 1);
                    }
                } else {
                    fail(code, message);
                }
            }
        });
    }

    // ******************** State ******************** //

    private void status(int text, int newStep) {
        step = newStep;
        if (syncCallback != null && context != null) {
            syncCallback.onStatus(context.getString(text), newStep, STEPS);
            syncCallback.onProgress(0, (newStep - 1) * 100 / STEPS);
        }
    }

    private void fail(int code, String message) {
        SyncStateListener listener = syncCallback;
        end();
        errorCode = code;
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    /** Stops following the device. */
    private void release() {
        handler.removeCallbacks(timeout);
        if (receiver != null) {
            ContractHelper.unregisterReceiver(context, receiver);
            receiver = null;
        }
    }

    private void end() {
        release();
        busyState = STATE_IDLE;
        deviceType = null;
        syncCallback = null;
        connection = null;
        step = 0;
    }
}
