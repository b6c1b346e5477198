/*
 * Stand-in for the com.xiaoqu.aceband.sdk library (the Care 2 HR band's vendor SDK), written from what
 * BleConnectionHelper needs of it: bind a band by address, connect to the bound band, set its sleep
 * times, read its info and imei, update its firmware, reboot, reset and clear it.
 * No band can be had here, so the library talks to the stand-in Band below: a test (or a demo) puts
 * one in range with a version and an imei, and reads what was set on it. Every answer comes on the
 * main looper a moment later, as the library's answers come over BLE.
 */
package com.xiaoqu.aceband.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class BandSdk {

    /** The band in range. */
    public static final class Band {
        public final String address;
        public String version = "";
        public String imei = "";
        /** {napStart, napEnd, sleepStart, sleepEnd} in ms, null = never set or reset. */
        public long[] sleepTimes = null;

        public Band(String address) {
            this.address = address;
        }
    }

    public interface BindCallback {
        void onBound(String address);

        void onFailed(String reason);
    }

    public interface ConnectionListener {
        void onConnected(String address);

        void onDisconnected(String address);
    }

    public interface TaskCallback {
        void onSuccess(JSONObject result);

        void onFailed(String reason);
    }

    /** The band in range, or null when none is. */
    public static Band band = null;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context context = null;
    private static String boundAddress = null;
    private static boolean connected = false;
    private static ConnectionListener connectionListener = null;

    private BandSdk() {
    }

    private static boolean inRange() {
        return band != null && band.address.equalsIgnoreCase(boundAddress);
    }

    private static void later(Runnable r) {
        mainHandler.postDelayed(r, 200L);
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void bind(final String address, final String name, final BindCallback callback) {
        later(new Runnable() {
            @Override
            public void run() {
                if (context != null && band != null && band.address.equalsIgnoreCase(address)) {
                    boundAddress = address;
                    callback.onBound(address);
                } else {
                    callback.onFailed("band " + name + " not found");
                }
            }
        });
    }

    public static void unbind() {
        disconnect();
        boundAddress = null;
    }

    public static void connect(final ConnectionListener listener) {
        connectionListener = listener;
        later(new Runnable() {
            @Override
            public void run() {
                if (inRange()) {
                    connected = true;
                    listener.onConnected(boundAddress);
                } else {
                    connected = false;
                    listener.onDisconnected(boundAddress);
                }
            }
        });
    }

    public static void disconnect() {
        if (connected) {
            connected = false;
            if (connectionListener != null) {
                connectionListener.onDisconnected(boundAddress);
            }
        }
    }

    public static boolean isConnected() {
        return connected && inRange();
    }

    /** Runs a task on the connected band; it fails when the band is not connected. */
    private interface Task {
        JSONObject run(Band band) throws JSONException;
    }

    private static void task(final Task task, final TaskCallback callback) {
        later(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    if (callback != null) callback.onFailed("band not connected");
                    return;
                }
                try {
                    JSONObject result = task.run(band);
                    if (callback != null) callback.onSuccess(result);
                } catch (JSONException e) {
                    if (callback != null) callback.onFailed(e.toString());
                }
            }
        });
    }

    public static void setSleepTime(final long napStart, final long napEnd, final long sleepStart,
                                    final long sleepEnd, TaskCallback callback) {
        task(new Task() {
            @Override
            public JSONObject run(Band band) {
                band.sleepTimes = new long[]{napStart, napEnd, sleepStart, sleepEnd};
                return new JSONObject();
            }
        }, callback);
    }

    public static void getDeviceInfo(TaskCallback callback) {
        task(new Task() {
            @Override
            public JSONObject run(Band band) throws JSONException {
                return new JSONObject().put("version", band.version);
            }
        }, callback);
    }

    public static void getImei(TaskCallback callback) {
        task(new Task() {
            @Override
            public JSONObject run(Band band) throws JSONException {
                return new JSONObject().put("imei", band.imei);
            }
        }, callback);
    }

    /** Reboots the band: the link drops. */
    public static void reboot(TaskCallback callback) {
        task(new Task() {
            @Override
            public JSONObject run(Band band) {
                disconnect();
                return new JSONObject();
            }
        }, callback);
    }

    /** Back to the band's factory settings. */
    public static void resetBand(TaskCallback callback) {
        task(new Task() {
            @Override
            public JSONObject run(Band band) {
                band.sleepTimes = null;
                return new JSONObject();
            }
        }, callback);
    }

    /** Clears the user's records on the band (the stand-in band keeps none). */
    public static void clearUserData(TaskCallback callback) {
        task(new Task() {
            @Override
            public JSONObject run(Band band) {
                return new JSONObject();
            }
        }, callback);
    }

    /**
     * Sends a firmware file to the connected band: onPrepareUpdate, onStart, onProgress up to 100,
     * onSuccess, then the band restarts (onPostUpdateRestart). A missing file or no band fails.
     */
    public static void startOta(final String filePath, final OtaCallback callback) {
        later(new Runnable() {
            @Override
            public void run() {
                File file = filePath == null ? null : new File(filePath);
                if (!isConnected()) {
                    callback.onFailed("band not connected");
                } else if (file == null || !file.isFile()) {
                    callback.onFailed("file not found: " + filePath);
                } else {
                    callback.onPrepareUpdate(filePath);
                    callback.onStart(filePath);
                    for (int percent = 25; percent <= 100; percent += 25) {
                        callback.onProgress(percent);
                    }
                    callback.onSuccess();
                    disconnect();
                    callback.onPostUpdateRestart(band.address);
                }
            }
        });
    }
}
