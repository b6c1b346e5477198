package com.melridor.ui.util;

import android.app.Activity;

import com.melridor.contract.AppState.DeviceType2;

/**
 * The one device-sync controller of the app (ContractHelper.getController). It holds the state of
 * the running sync: whether it is busy, with which device, for which listener, and the error code
 * of the last failure. Only one sync runs at a time.
 */
public class DeviceSyncHelper {

    public static final int STATE_IDLE = 0;
    public static final int STATE_SYNCING = 1;

    private static DeviceSyncHelper instance;

    private Activity activity;
    private int busyState = STATE_IDLE;
    private DeviceType2 deviceType;
    private SyncStateListener syncCallback;
    private int errorCode;

    /**
     * Progress and outcome of one device sync.
     */
    public abstract static class SyncStateListener {
        public abstract void onSuccess();

        public abstract void onError(int code, String msg);

        public abstract void onStatus(String text, int a, int b);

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
     * another request is ignored and the running sync goes on.
     */
    public synchronized void sync(DeviceType2 type, SyncStateListener listener) {
        if (isBusy()) {
            return;
        }
        busyState = STATE_SYNCING;
        deviceType = type;
        syncCallback = listener;
        errorCode = 0;
    }

    /**
     * Ends the running sync; the device's own data exchange stops with it.
     */
    public synchronized void stopSync() {
        busyState = STATE_IDLE;
        deviceType = null;
        syncCallback = null;
    }
}
