/*
 * Each instance serves one setup call and reports its outcome once through the listener. On the
 * Care band path the settings are saved, a receiver for the band's data and disconnect broadcasts
 * is registered and a timeout is posted. The task then either sends the settings at once or
 * connects first and waits for the band's login reply. The 0x21 answer, a disconnect or the
 * timeout ends the run through finish, which unregisters the receiver and stops the timer. The
 * static getConnection also serves UnpairingManager, which uses it to drop a model's link.
 */
package com.melridor.bluetooth.pairing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.ble.connection.profile.CareConnection;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareWatchConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.bluetooth.ble.connection.profile.FitPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch790Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iNotifyDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXProDevice;
import com.melridor.bluetooth.ble.connection.profile.SpovanPilotDevice;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.command.WatchCommands;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.DeviceController;
import com.melridor.customizeclass.WatchController;
import com.melridor.fit.ncsist.R;
import com.melridor.manager.callback.DeviceSetupCallbacks;

import org.json.JSONObject;

import java.nio.ByteOrder;

/**
 * Writes the settings of the feature pages to the device. A Care band gets its stored settings
 * with CareCommands.updateSettings (answered by 0x21); when the band is not connected, the task
 * connects it first with the pair code stored at pairing and sends once the band has logged in
 * (its time request 0x02). Care One and Care 2 HR have no settings frame, so their settings are
 * only stored. A connected watch gets its clock set. Progress and the outcome go to the listener
 * on the main thread.
 */
public class DeviceSetupTask {

    /**
     * One budget of 30 s covers both connecting and sending; it is posted once in setup and not
     * restarted when the settings go out.
     */
    private static final long TIMEOUT_MS = 30 * 1000;

    private final Activity activity;
    private final DeviceType2 deviceType;
    /**
     * Main-looper handler, so the timeout runs on the main thread, the same thread that delivers
     * the receiver's broadcasts; settingsSent and finished are therefore only touched from one
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceSetupCallbacks.SetupListener listener;
    private BroadcastReceiver receiver;
    /**
     * Gates the two replies: 0x02 triggers a send only before the first send, and 0x21 counts only
     * after it. It also names the stage in the timeout message.
     */
    private boolean settingsSent = false;
    /**
     * Makes finish one-shot, so a disconnect broadcast arriving after a timeout (or the reverse)
     * reports nothing more.
     */
    private boolean finished = false;

    public DeviceSetupTask(Activity activity, DeviceType2 deviceType) {
        this.activity = activity;
        this.deviceType = deviceType;
    }

    /** Stores the band settings and writes them to the band. */
    public void setup(DeviceController controller, DeviceSetupCallbacks.SetupListener setupListener) {
        listener = setupListener;
        listener.onProgress(activity.getString(R.string.setup_saving_settings));
        // Saving happens before any device check, so models without a settings frame still get
        // their settings stored and then succeed below.
        controller.save();

        // Non-band models such as MelriDorCareOne, and bands with no connection object, finish
        // with success right here without registering anything.
        GattConnectionBase band = isCareBand(deviceType) ? getConnection(deviceType) : null;
        if (band == null) {
            finish(0, null);
            return;
        }
        // The receiver and timer are set up before sending or connecting, so a fast 0x02 or 0x21
        // reply cannot arrive unobserved.
        registerReceiver(actionSuffix(deviceType));
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
        if (band.isConnected()) {
            sendSettings();
        } else {
            listener.onProgress(activity.getString(R.string.setup_connecting));
            if (!connect(band)) {
                // Error 28 covers both a missing stored device and a refused connect; finish also
                // unregisters the receiver and cancels the timeout registered just above.
                finish(28, "DEVICE NOT FOUND");
            }
        }
    }

    /** Sets the clock of a connected watch; the watch pages set nothing else. */
    public void setup(WatchController controller, DeviceSetupCallbacks.SetupListener setupListener) {
        listener = setupListener;
        // Models with no connection object (null) or an unconnected watch skip the clock sync, yet
        // the call still reports success.
        GattConnectionBase watch = getConnection(controller.getDeviceType());
        if (watch != null && watch.isConnected()) {
            listener.onProgress(activity.getString(R.string.setup_sending_settings));
            WatchCommands.syncDateTime(controller.getDeviceType());
        }
        // No receiver or timeout was set up on this path, so finish only delivers onComplete.
        finish(0, null);
    }

    /** Stops listening to the device. */
    public void release() {
        handler.removeCallbacks(timeoutTask);
        if (receiver != null) {
            ContractHelper.unregisterReceiver(activity.getApplicationContext(), receiver);
            receiver = null;
        }
    }

    private void sendSettings() {
        settingsSent = true;
        listener.onProgress(activity.getString(R.string.setup_sending_settings));
        CareCommands.updateSettings(deviceType);
    }

    /** Connects the band with the address and the login code {01 01 pairTime(LE) d1..d4} of its pairing. */
    private boolean connect(GattConnectionBase band) {
        // The pairing record is looked up by the model's stored name, e.g. "MelriDor_CAREX"; if
        // none exists, the caller reports error 28.
        DeviceInfo device = ContractHelper.getInstance(activity).getDeviceInfo(ContractHelper.getDeviceTypeName(deviceType));
        if (device == null) {
            return false;
        }
        byte[] registerCode = null;
        try {
            JSONObject details = new JSONObject(device.getDeviceJson());
            String pairCode = details.optString("pairCode");
            String pairTime = details.optString("pairTime");
            // The login code is built only for a 4-character pairCode and a non-empty pairTime;
            // otherwise registerCode stays null and the band is connected without one.
            if (pairCode.length() == 4 && pairTime.length() != 0) {
                registerCode = new byte[10];
                registerCode[0] = 0x01;
                registerCode[1] = 0x01;
                // Example: pairTime "1000" is 0x3E8, written little-endian as E8 03 00 00 into
                // bytes 2 to 5.
                System.arraycopy(ContractHelper.toIntBytes(Integer.parseInt(pairTime), ByteOrder.LITTLE_ENDIAN), 0, registerCode, 2, 4);
                for (int i = 0; i < 4; i++) {
                    // Each character becomes its digit value, so pairCode "1234" fills bytes 6 to
                    // 9 with 01 02 03 04.
                    registerCode[6 + i] = (byte) (pairCode.charAt(i) - '0');
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a non-numeric pairTime lands here; the connection is still
            // attempted, just without a login code.
            registerCode = null;
        }
        // Gives the shared connection object a context when it has none yet.
        if (band.getContext() == null) {
            band.setApplicationContext(activity);
        }
        band.setDeviceAddress(device.getMacAddress(), registerCode);
        return band.connect(true, false);
    }

    private void registerReceiver(String suffix) {
        // For MelriDorCareX these become ACTION_DATA_AVAILABLE_CARE_X and
        // ACTION_DISCONNECT_CARE_X.
        final String dataAction = "ACTION_DATA_AVAILABLE_" + suffix;
        final String disconnectAction = "ACTION_DISCONNECT_" + suffix;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (disconnectAction.equals(intent.getAction())) {
                    // A disconnect at any stage, whether while connecting or after sending, ends
                    // the task with error 13.
                    finish(13, "DEVICE_DISCONNECTED");
                    return;
                }
                byte[] data = intent.getByteArrayExtra(GattConnectionBase.RECEIVE_RAW_DATA);
                if (data == null || data.length == 0) {
                    return;
                }
                // The first byte is compared unsigned. If the band was already connected,
                // settingsSent is already true, so any 0x02 is ignored.
                if ((data[0] & 0xFF) == 0x02 && !settingsSent) {
                    // The band has accepted the login.
                    sendSettings();
                } else if ((data[0] & 0xFF) == 0x21 && settingsSent) {
                    finish(0, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(dataAction);
        filter.addAction(disconnectAction);
        // It is registered on the application context, the same context release unregisters from.
        activity.getApplicationContext().registerReceiver(receiver, filter);
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Example: a band that never logs in yields "WRITE_COMMAND_TO_DEVICE_TIMEOUT:Connect";
            // one that logs in but never answers 0x21 yields "…:UpdateSettingToDevice".
            finish(29, "WRITE_COMMAND_TO_DEVICE_TIMEOUT:" + (settingsSent ? "UpdateSettingToDevice" : "Connect"));
        }
    };

    /** Reports the outcome once: code 0 is success. */
    private void finish(int code, String message) {
        if (finished) {
            return;
        }
        finished = true;
        // Release runs before the listener is called, so no broadcast or timeout can reach this
        // task once the outcome is delivered.
        release();
        if (code == 0) {
            listener.onComplete();
        } else {
            listener.onError(code, message);
        }
    }

    /** The connection that the app holds for the model; null for Care 2 HR and Pulse (vendor SDKs). */
    public static GattConnectionBase getConnection(DeviceType2 type) {
        switch (type) {
            case MelriDorCare:
                return CareConnection.info;
            case MelriDorCareX:
                return CareXConnection.info;
            case MelriDorCareXHR:
                return CareXHrConnection.info;
            case MelriDorCareXe:
                return CareXeDevice.info;
            case MelriDorCareXc:
                return CareXcConnection.info;
            case MelriDorCareXu:
                return CareXuDevice.info;
            case MelriDorCareXz:
                return CareXzDevice.info;
            case MelriDorCareOne:
                return CareOneConnection.info;
            case MelriDorFit:
                return FitDevice.info;
            case MelriDorFitPlus:
                return FitPlusDevice.info;
            case GoWatch820i:
                return GoWatch820iDevice.info;
            case GoWatch820iSupportNotification:
                return GoWatch820iNotifyDevice.info;
            case GoWatchXPRO:
                return GoWatchXProDevice.info;
            case GoWatchXPRO2:
                return GoWatchXPro2Device.info;
            case GoWatch110i:
                return GoWatch110iDevice.info;
            case GoWatch110iPlus:
                return GoWatch110iPlusDevice.info;
            case GoWatch790:
                return GoWatch790Device.info;
            case CareWatch:
                return CareWatchConnection.info;
            case SpovanPilot:
                return SpovanPilotDevice.info;
            default:
                return null;
        }
    }

    /** True for the bands that take CareCommands (CARE and the CARE X family). */
    public static boolean isCareBand(DeviceType2 type) {
        switch (type) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCareXe:
            case MelriDorCareXc:
            case MelriDorCareXu:
            case MelriDorCareXz:
                return true;
            default:
                return false;
        }
    }

    /** The suffix of the band's broadcast actions (ACTION_DATA_AVAILABLE_CARE_X, …). */
    private static String actionSuffix(DeviceType2 type) {
        // MelriDorCare falls to the default "CARE"; setup only calls this for Care bands.
        switch (type) {
            case MelriDorCareX:
                return "CARE_X";
            case MelriDorCareXHR:
                return "CARE_X_HR";
            case MelriDorCareXe:
                return "CARE_Xe";
            case MelriDorCareXc:
                return "CARE_Xc";
            case MelriDorCareXu:
                return "CARE_Xu";
            case MelriDorCareXz:
                return "CARE_Xz";
            default:
                return "CARE";
        }
    }
}
