package com.melridor.bluetooth.ble.connection.profile;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.xiaoqu.aceband.sdk.BandSdk;
import com.xiaoqu.aceband.sdk.OtaCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The Care 2 HR band, reached through its vendor library instead of a connection of this app. Each
 * result is broadcast on the Application: ACTION_BIND_OR_UNBIND_COMPLETE / _ERROR after bindDevice,
 * ACTION_DEVICE_STATE_CONNECT once connected, ACTION_BLE_TASK_SUCCESS after each task the band did.
 * What the band reported (version, imei) is gathered in deviceInfo.
 */
public class BleConnectionHelper {
    public static Application application = null;
    public static JSONObject deviceInfo = new JSONObject();

    private static void broadcast(String action) {
        if (application != null) {
            application.sendBroadcast(new Intent(action));
        }
    }

    private static final BandSdk.TaskCallback taskCallback = new BandSdk.TaskCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            Iterator<String> keys = result.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    deviceInfo.put(key, result.get(key));
                }
            } catch (JSONException e) {
                Log.e("BleConnectionHelper", e.toString());
            }
            broadcast("ACTION_BLE_TASK_SUCCESS");
        }

        @Override
        public void onFailed(String reason) {
            Log.e("BleConnectionHelper", "task failed: " + reason);
        }
    };

    private static final BandSdk.ConnectionListener connectionListener = new BandSdk.ConnectionListener() {
        @Override
        public void onConnected(String address) {
            broadcast("ACTION_DEVICE_STATE_CONNECT");
        }

        @Override
        public void onDisconnected(String address) {
            Log.i("BleConnectionHelper", "disconnected " + address);
        }
    };

    public static void init(Application app) {
        application = app;
        BandSdk.init(app);
    }

    public static void bindDevice(String address, String name) {
        deviceInfo = new JSONObject();
        BandSdk.bind(address, name, new BandSdk.BindCallback() {
            @Override
            public void onBound(String address) {
                broadcast("ACTION_BIND_OR_UNBIND_COMPLETE");
            }

            @Override
            public void onFailed(String reason) {
                broadcast("ACTION_BIND_OR_UNBIND_ERROR");
            }
        });
    }

    public static void connectBindDevice() {
        BandSdk.connect(connectionListener);
    }

    public static void setSleepTime(long napStart, long napEnd, long sleepStart, long sleepEnd) {
        BandSdk.setSleepTime(napStart, napEnd, sleepStart, sleepEnd, taskCallback);
    }

    /** The band's info; its "version" lands in deviceInfo. */
    public static void getDeviceInfo() {
        BandSdk.getDeviceInfo(taskCallback);
    }

    /** The band's serial number; it lands in deviceInfo as "imei". */
    public static void getSerialNumber() {
        BandSdk.getImei(taskCallback);
    }

    /**
     * Drops the link to the band, and its binding too when unbind is set. Every caller passes a null
     * callback, so none is told.
     */
    public static void disconnect(Object callback, boolean unbind) {
        if (unbind) {
            BandSdk.unbind();
        } else {
            BandSdk.disconnect();
        }
    }

    public static boolean isConnected() {
        return BandSdk.isConnected();
    }

    public static void startOta(String filePath, OtaCallback callback) {
        BandSdk.startOta(filePath, callback);
    }

    public static void rebootDevice() {
        BandSdk.reboot(taskCallback);
    }

    public static void initialBand() {
        BandSdk.resetBand(taskCallback);
    }

    public static void cleanUserAllData() {
        BandSdk.clearUserData(taskCallback);
    }
}
