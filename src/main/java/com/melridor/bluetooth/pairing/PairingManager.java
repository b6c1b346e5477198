/*
 * Pairs the phone with one of many Bluetooth device types and saves the result as a device record.
 * The constructor fixes the device type and readies that type's connection object. startNewPairing
 * then scans for 15 seconds (or until five matches) and hands the strongest match to
 * connectDevice. connectDevice opens a GATT link, a bind flow or an OS bond, and a per-type
 * BroadcastReceiver walks the device through a fixed reply-driven sequence tracked in careCommand,
 * watchCommand or sleepStep. Care-family and 820i devices first deliver a pair code that the
 * caller must return through confirmPairCode. Every run ends in finishPairing, which stores and
 * uploads the device and then calls onPairingComplete, or in onPairingError; both unregister the
 * receivers and report through pairingCallback.
 */
package com.melridor.bluetooth.pairing;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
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
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch790Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iNotifyDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXProDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.bluetooth.ble.connection.profile.PulseDeviceManager;
import com.melridor.bluetooth.ble.connection.profile.SpovanPilotDevice;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.command.CareOneCommands;
import com.melridor.bluetooth.command.FitCommands;
import com.melridor.bluetooth.command.GoWatch790Commands;
import com.melridor.bluetooth.command.WatchCommands;
import com.melridor.bluetooth.command.XPro2Commands;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.ScanRecord;
import com.melridor.customizeclass.ScanResult;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.manager.callback.DeviceSetupCallbacks;
import com.melridor.cloud.callback.CommentListeners;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one pairing run at a time: the chosen receiver, the step enums, the
 * collected pair code, firmware and battery, and the pending bond device. Callers must set a
 * callback through startNewPairing or connectDevice before any broadcast arrives, because delivery
 * paths call Assert.fail, which throws AssertionFailedError, when pairingCallback is null.
 */
public class PairingManager {
    /**
     * Set only by initWithApplication for the bind type. bindReceiver is registered on it and
     * unregistered from it. It also serves as the fallback context for the bonded-device lookup
     * and the cloud upload when mContext is null.
     */
    private Application application = null;
    /**
     * Context for every receiver except bindReceiver, for system-service lookups and for
     * ContractHelper's database calls. Depending on the constructor branch it is AlarmScheduler's
     * application context, the activity, or the application's context.
     */
    private Context mContext = null;
    /**
     * Kept to reach the Application in the constructor and to build the UnpairingManager instances
     * that finishPairing uses to remove conflicting devices.
     */
    private Activity mActivity = null;

    /**
     * Receives pair codes, the system-pairing notice, OS pairing requests and errors.
     * startNewPairing and confirmPairCode replace it unconditionally. connectDevice replaces it
     * only when given a non-null callback, which lets stopScanTask reuse the one from
     * startNewPairing.
     */
    private DeviceSetupCallbacks.PairingCallback pairingCallback = null;
    /**
     * Fixed by the constructor and never changed afterwards. Every switch in the class branches on
     * it to pick filters, the advertised name, the connection singleton, the command sequence and
     * the record name.
     */
    private AppState.DeviceType2 deviceType;

    /**
     * Steps of the Care-family exchange after the pair code is confirmed. careReceiver acts on a
     * reply only while careCommand equals the step that expects it, so duplicate or late replies
     * are ignored. The Care variants run GetBatteryInfo, SyncTime, SetUserInformation,
     * UpdateSettingToDevice, GetFirmwareVersion, GetSerialNumber and SaveDeviceToDatabase in that
     * order; Care One starts at SyncTime and skips the settings step.
     */
    private enum CareCommand {
        GetBatteryInfo,
        SyncTime,
        SetUserInformation,
        UpdateSettingToDevice,
        GetFirmwareVersion,
        GetSerialNumber,
        SaveDeviceToDatabase,
    }

    /**
     * Steps of the 820i exchange that watchReceiver drives after confirmPairCode: SyncTime, then
     * GetFirmwareVersion, then GetSerialNumber, then SaveDeviceToDatabase. As with CareCommand, a
     * reply is acted on only in its own step.
     */
    private enum WatchCommand {
        SyncTime,
        GetFirmwareVersion,
        GetSerialNumber,
        SaveDeviceToDatabase,
    }

    /**
     * confirmPairCode resets careCommand to GetBatteryInfo for the Care variants, and
     * connectDevice sets it to SyncTime for Care One and the bind type. commandTimeoutTask also
     * reads it to name the step that timed out.
     */
    private CareCommand careCommand = CareCommand.GetBatteryInfo;
    /**
     * confirmPairCode sets it back to SyncTime for each 820i run, one second after the pairing
     * request is sent.
     */
    private WatchCommand watchCommand = WatchCommand.SyncTime;

    /**
     * Set by registerReceivers from deviceType and null before that. The scan callback compares
     * advertised names against it, and bondExistingDevices and checkBondedDevices use it to find
     * OS bonds that belong to this device type.
     */
    private String deviceName;
    /**
     * Counts user-setting writes to a Fit device. connectDevice resets it to 1, and the Fit reply
     * handler both sends it with each write and stops once it reaches 5.
     */
    private int retryCount = 1;

    // Fit
    private BroadcastReceiver fitReceiver = new BroadcastReceiver() {
        // Shared by both Fit types, but the two take different paths. Only fitFilter carries
        // ACTION_DATA_AVAILABLE_FIT, so only Fit reaches the 0x61 reply branch, and only
        // fitPlusFilter carries ACTION_CONNECT_FIT_PLUS, which finishes Fit Plus with an empty
        // serial. Other registered actions (disconnect, battery, RSSI, service discovery failure)
        // match no branch and are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_DATA_AVAILABLE_FIT")) {
                boolean isValid = true;
                byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                // data[0] is read without a null or length check, so every data broadcast must
                // carry a non-empty RECEIVE_RAW_DATA extra.
                int returnCode = data[0] & 0xFF;

                switch (returnCode) {
                    case 0x61:
                        if (data.length == 4) {
                            // A four-byte 0x61 reply means the device has answered. Both the
                            // connect timeout and the previous write's timeout are cancelled
                            // before the next write re-arms the command timeout.
                            timeoutHandler.removeCallbacks(timeoutTask);
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            // give up after 5 attempts and finish pairing anyway
                            if (retryCount >= 5) {
                                // Trace: connectDevice leaves retryCount at 1. The first four 0x61
                                // replies each send a write with counts 1, 2, 3 and 4 and raise
                                // the count by one. The fifth reply sees 5 and finishes pairing
                                // with an empty serial number.
                                finishPairing("");
                            } else {
                                DeviceInfo2 profile = new DataRepository().getLocalDeviceInfo2(mContext);

                                // Two-step gender mapping: "male" becomes "01", and "female"
                                // becomes "11" when isMother is true and "00" otherwise. Any other
                                // string keeps the default "01". A switch on a String throws
                                // NullPointerException if getGender returns null.
                                String gender = "01";
                                String genderName = profile.getGender();
                                int genderIdx = -1;
                                switch (genderName) {
                                    case "male":
                                        genderIdx = 0;
                                        break;
                                    case "female":
                                        genderIdx = 1;
                                        break;
                                }
                                switch (genderIdx) {
                                    case 0:
                                        gender = "01";
                                        break;
                                    case 1:
                                        gender = profile.isMother() ? "11" : "00";
                                        break;
                                }

                                // The birthday becomes eight digits with this pattern, e.g. 17 May
                                // 1990 becomes "19900517".
                                String yearMonthDay = ContractHelper.formatDate(profile.getBirthday(), "yyyyMMdd");

                                // getUnit is compared with equals, so it must not be null.
                                // "metric" sends "1" and any other value sends "0". The time unit
                                // is always "1".
                                String measureUnit = profile.getUnit().equals("metric") ? "1" : "0";
                                String timeUnit = "1";

                                // retryCount is passed with each write, so each resend carries its
                                // own attempt number.
                                FitCommands.setUserSetting(deviceType, retryCount, yearMonthDay, measureUnit, timeUnit,
                                        gender, profile.getHeight());

                                retryCount++;
                                // Fit writes get a 5-second timeout, where the Care steps use 1
                                // second. If it fires, commandTimeoutTask reports step
                                // "SetUserSetting".
                                commandHandler.postDelayed(commandTimeoutTask, 5000L);
                            }
                        } else {
                            isValid = false;
                        }
                        break;
                }

                // Only a 0x61 reply whose length is not 4 clears isValid. Any other return code is
                // ignored without error.
                if (!isValid) {
                    onPairingError(609, "Byte length not enough");
                }
            } else if (intent.getAction().equals("ACTION_CONNECT_FIT_PLUS")) {
                // ACTION_CONNECT_FIT_PLUS ends Fit Plus pairing as soon as the connection is
                // reported, with no data exchange and an empty serial number.
                finishPairing("");
            }
        }
    };

    /**
     * Actions for the Fit type. Of these, fitReceiver acts only on ACTION_DATA_AVAILABLE_FIT.
     */
    private static IntentFilter fitFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_FIT");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_FIT");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_FIT");
        intentFilter.addAction("ACTION_BATTERY_DATA_FIT");
        intentFilter.addAction("ACTION_GET_RSSI_FIT");
        return intentFilter;
    }

    // Fit Plus
    private static IntentFilter fitPlusFilter() {
        // Actions for Fit Plus. fitReceiver acts only on ACTION_CONNECT_FIT_PLUS; its data action
        // has a different name from the Fit one and matches no branch.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CONNECT_FIT_PLUS");
        intentFilter.addAction("ACTION_DISCONNECT_FIT_PLUS");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_FIT_PLUS");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_FIT_PLUS");
        intentFilter.addAction("ACTION_BATTERY_DATA_FIT_PLUS");
        intentFilter.addAction("ACTION_GET_RSSI_FIT_PLUS");
        return intentFilter;
    }

    // Pulse
    private BroadcastReceiver pulseReceiver = new BroadcastReceiver() {
        // Follows PulseDeviceManager's broadcasts. Four failure actions each end the run with
        // error 28 and the message from the extra. A connect triggers a timestamp update, one
        // message code requests records, and the set-current-user action finishes pairing.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND":
                case "ACTION_PULSE_READ_DATA_ERROR":
                case "ACTION_PULSE_READ_DATA_TIMEOUT":
                case "ACTION_PULSE_DEVICE_CONNECTION_LOST":
                    // The extra is passed through unchanged, so the error message may be null if
                    // the broadcast carried none.
                    String error = intent.getStringExtra("RECEIVE_STRING");
                    onPairingError(28, error);
                    break;
                case "ACTION_PULSE_DEVICE_CONNECTED":
                    PulseDeviceManager.sendUpdateTimestamp();
                    break;
                case "ACTION_PULSE_HANDLE_OTHER_MESSAGE":
                    int messageCode = intent.getIntExtra("RECEIVE_INTEGER", 0);
                    switch (messageCode) {
                        // 1967 is the only message code acted on here. It calls sendGetRecordsFrom
                        // with 0; every other code is ignored.
                        case 1967:
                            PulseDeviceManager.sendGetRecordsFrom(0);
                            break;
                    }
                    break;
                case "ACTION_PULSE_SET_CURRENT_USER":
                    // The pulse type never goes through connectDevice, so this is the only place
                    // currentAddress is set for it. finishPairing stores this address as the MAC
                    // and uses it as the update key.
                    currentAddress = intent.getStringExtra("RECEIVE_STRING");
                    finishPairing("");
                    break;
            }
        }
    };

    /**
     * All seven actions listed here have a branch in pulseReceiver.
     */
    private static IntentFilter pulseFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND");
        intentFilter.addAction("ACTION_PULSE_DEVICE_CONNECTED");
        intentFilter.addAction("ACTION_PULSE_READ_DATA_ERROR");
        intentFilter.addAction("ACTION_PULSE_READ_DATA_TIMEOUT");
        intentFilter.addAction("ACTION_PULSE_DEVICE_CONNECTION_LOST");
        intentFilter.addAction("ACTION_PULSE_HANDLE_OTHER_MESSAGE");
        intentFilter.addAction("ACTION_PULSE_SET_CURRENT_USER");
        return intentFilter;
    }

    // Care
    private BroadcastReceiver careReceiver = new BroadcastReceiver() {
        // One receiver serves every Care variant and Care One by matching each variant's action
        // suffix. registerReceivers registers only the filter for the selected type, so only that
        // variant's actions arrive. Service-discovery-failure and RSSI actions are registered but
        // match no branch.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_DISCONNECT_CARE") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_X") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_X_HR") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_Xe") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_Xc") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_Xu") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_Xz") ||
                    intent.getAction().equals("ACTION_DISCONNECT_CARE_ONE")) {
                // Any disconnect during pairing ends the run with error 30 and a null message.
                onPairingError(30, null);
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE") ||
                    intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X") ||
                    intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X_HR") ||
                    intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_Xe") ||
                    intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_Xc") ||
                    intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_Xu") ||
                    intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_Xz")) {
                byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                // The first byte selects the reply type. The extra must be present and non-empty
                // because it is read without a check.
                int returnCode = data[0] & 0xFF;

                switch (returnCode) {
                    case 0x03: // pairing time and code
                        // Layout of the 0x03 reply: bytes 1–4 are a little-endian time, bytes 5–8
                        // are the four code digits, so at least nine bytes are needed. The connect
                        // timeout is cancelled because the device has now answered.
                        timeoutHandler.removeCallbacks(timeoutTask);
                        byte[] timeData = new byte[4];
                        for (int i = 0; i < timeData.length; i++) {
                            timeData[i] = data[i + 1];
                        }
                        // Worked value: bytes 10 27 00 00 read little-endian give 0x00002710,
                        // which is stored as "10000".
                        pairTime = String.valueOf(ByteBuffer.wrap(timeData).order(ByteOrder.LITTLE_ENDIAN).getInt());

                        byte[] codeData = new byte[4];
                        for (int i = 0; i < codeData.length; i++) {
                            codeData[i] = data[i + 1 + 4];
                        }
                        // Each byte is printed in decimal and the four are joined, e.g. 01 02 03
                        // 04 gives "1234". The result has exactly four characters only when every
                        // byte is 0–9.
                        pairCode = String.format(Locale.US, "%d%d%d%d", codeData[0], codeData[1], codeData[2], codeData[3]);

                        // The pair code goes to the caller. The flow then waits for
                        // confirmPairCode, which sends the pair confirm and starts the battery
                        // step.
                        deliverPairCode();
                        break;
                    case 0x12: // set user info
                        if (careCommand == CareCommand.SetUserInformation) {
                            careCommand = CareCommand.UpdateSettingToDevice;
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            // Each step follows the same pattern: cancel the previous step's
                            // timeout, send the next command, then arm a fresh 1-second timeout.
                            // The reply to that command moves careCommand on again.
                            CareCommands.updateSettings(deviceType);
                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                        }
                        break;
                    case 0x13: // sync time
                        if (careCommand == CareCommand.SyncTime) {
                            careCommand = CareCommand.SetUserInformation;
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            DeviceInfo2 profile = new DataRepository().getLocalDeviceInfo2(mContext);

                            if (profile != null) {
                                // Adding 0.5 before the int cast rounds half up for positive
                                // heights. Worked value: height 170 gives 170 × 0.45 = 76.5, plus
                                // 0.5 is 77.0, so the stride is 77.
                                int strideLength = (int) (profile.getHeight() * 0.45F + 0.5);

                                String yearMonthDay = ContractHelper.formatDate(profile.getBirthday(), "yyyyMMdd");

                                // The device receives height, weight, the birthday as yyyyMMdd and
                                // the computed stride. The 0x12 reply then advances to the
                                // settings step.
                                CareCommands.setUserInformation(deviceType, profile.getHeight(), profile.getWeight(),
                                        yearMonthDay, strideLength);
                                commandHandler.postDelayed(commandTimeoutTask, 1000L);
                            } else {
                                // Without a stored profile the sequence cannot continue, so the
                                // run ends with error 609.
                                onPairingError(609, "cannot find profile data");
                            }

                        }
                        break;
                    case 0x0E: // get peripheral detail info
                        // Layout of the 0x0E reply: [2] is the subcode, [3] is the payload length
                        // and the payload starts at [4]. The total must equal 4 + length exactly.
                        // Worked value: 9 bytes with data[3] = 5 gives payload bytes 4–8. data[3]
                        // is signed, so a length byte of 0x80 or more reads negative and always
                        // fails the check.
                        boolean isLengthValid = false;

                        if (data.length > 4) {
                            int subCode = data[2] & 0xFF;
                            int returnLength = data[3];
                            // A wrong length is reported as an error whatever step careCommand is
                            // in. A correct length with an unknown subcode, or a reply in the
                            // wrong step, is silently ignored.
                            if (data.length == 4 + returnLength) { // consider error cmd lack of data length
                                isLengthValid = true;
                                try {
                                    byte[] result = new byte[returnLength];
                                    for (int i = 0; i < result.length; i++) {
                                        result[i] = data[i + 4];
                                    }

                                    switch (subCode) {
                                        case 0x01: // get firmware version
                                            if (careCommand == CareCommand.GetFirmwareVersion) {
                                                careCommand = CareCommand.GetSerialNumber;
                                                commandHandler.removeCallbacks(commandTimeoutTask);

                                                // The UTF-8 payload is kept for the firmwareVersion
                                                // key of the saved record.
                                                firmwareVersion = new String(result, "UTF-8");

                                                // After the firmware reply, sendFlagOff is the
                                                // command sent next. Its 0x0E reply with subcode
                                                // 0x02 carries the serial number.
                                                CareCommands.sendFlagOff(deviceType);
                                                commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                            }
                                            break;
                                        case 0x02: // get device serial number
                                            if (careCommand == CareCommand.GetSerialNumber) {
                                                careCommand = CareCommand.SaveDeviceToDatabase;
                                                commandHandler.removeCallbacks(commandTimeoutTask);

                                                // The serial goes straight to finishPairing. Moving
                                                // careCommand to SaveDeviceToDatabase first makes
                                                // any repeated serial reply fall through without
                                                // effect.
                                                finishPairing(new String(result, "UTF-8"));
                                            }
                                            break;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    // UTF-8 is a charset every Java platform must support, so this
                                    // branch is reached only if decoding by that name fails.
                                    onPairingError(609, e.toString());
                                }
                            }
                        }

                        if (!isLengthValid) {
                            onPairingError(609, "get peripheral detail info byte not enough");
                        }
                        break;
                    case 0x21: // update settings
                        if (careCommand == CareCommand.UpdateSettingToDevice) {
                            careCommand = CareCommand.GetFirmwareVersion;
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            // sendFlagOn starts the firmware step. Its 0x0E reply with subcode
                            // 0x01 moves the sequence on.
                            CareCommands.sendFlagOn(deviceType);
                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                        }
                        break;
                }
            } else if (intent.getAction().equals("ACTION_BATTERY_DATA_CARE") ||
                    intent.getAction().equals("ACTION_BATTERY_DATA_CARE_X") ||
                    intent.getAction().equals("ACTION_BATTERY_DATA_CARE_X_HR") ||
                    intent.getAction().equals("ACTION_BATTERY_DATA_CARE_Xe") ||
                    intent.getAction().equals("ACTION_BATTERY_DATA_CARE_Xc") ||
                    intent.getAction().equals("ACTION_BATTERY_DATA_CARE_Xu") ||
                    intent.getAction().equals("ACTION_BATTERY_DATA_CARE_Xz")) {
                // The battery broadcast counts only as the first step. confirmPairCode sets
                // GetBatteryInfo one second after the pair confirm and requests the battery level.
                if (careCommand == CareCommand.GetBatteryInfo) {
                    careCommand = CareCommand.SyncTime;
                    commandHandler.removeCallbacks(commandTimeoutTask);

                    byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");

                    if (data != null && data.length > 0) {
                        // The signed first byte is formatted with a trailing space, e.g. 0x55 is
                        // stored as "85 ". A missing or empty extra leaves batteryLevel unchanged
                        // but still advances the sequence.
                        batteryLevel = String.format("%d ", data[0]);
                    }

                    // The time sync is answered by a 0x13 data reply, which moves on to the user
                    // information step.
                    CareCommands.syncDateTime(deviceType);
                    commandHandler.postDelayed(commandTimeoutTask, 1000L);
                }
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_ONE")) {
                // Care One uses its own action and reply codes. Its battery action has no branch
                // here, so its battery level comes from the basic-info reply instead.
                byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                int returnCode = data[0] & 0xFF;

                switch (returnCode) {
                    case 0x02: // care one get basic info
                        // Each Care One reply needs a subcode at [1]. A reply with a single byte
                        // ends the run with error 609, even if it arrives out of step.
                        if (data.length > 1) {
                            int subCode = data[1] & 0xFF;

                            switch (subCode) {
                                case 0x01:
                                    if (careCommand == CareCommand.GetFirmwareVersion) {
                                        // The basic-info reply needs at least 8 bytes. Firmware is
                                        // the unsigned value of [4] and battery the unsigned value
                                        // of [7], both as decimal text, e.g. [4] = 0x0C gives
                                        // "12".
                                        if (data.length >= 8) {
                                            careCommand = CareCommand.GetSerialNumber;
                                            commandHandler.removeCallbacks(commandTimeoutTask);

                                            firmwareVersion = String.valueOf(data[4] & 0xFF);
                                            batteryLevel = String.valueOf(data[7] & 0xFF);

                                            // The serial number request is answered by code 0xaa
                                            // with subcode 0x0c.
                                            CareOneCommands.getSerialNumber(deviceType);
                                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                        } else {
                                            onPairingError(609, "care one get basic info byte length not enough");
                                        }
                                    }
                                    break;
                            }
                        } else {
                            onPairingError(609, "care one setting byte length not enough");
                        }
                        break;
                    case 0x03:
                        if (data.length > 1) {
                            int subCode = data[1] & 0xFF;

                            switch (subCode) {
                                case 0x01:
                                    // Subcode 0x01 is the first Care One reply. It is accepted in
                                    // GetBatteryInfo as well as SyncTime, the step connectDevice
                                    // sets. It also cancels the connect timeout because Care One
                                    // has no pair-code step.
                                    if (careCommand == CareCommand.GetBatteryInfo ||
                                            careCommand == CareCommand.SyncTime) {
                                        careCommand = CareCommand.SetUserInformation;
                                        timeoutHandler.removeCallbacks(timeoutTask);
                                        commandHandler.removeCallbacks(commandTimeoutTask);

                                        DeviceInfo2 profile = new DataRepository().getLocalDeviceInfo2(mContext);

                                        if (profile != null) {
                                            // equalsIgnoreCase means "Male" counts too: 0 for
                                            // male, 1 for any other stored gender.
                                            int gender = !profile.getGender().equalsIgnoreCase("male") ? 1 : 0;

                                            // Date's older getters count years from 1900 and
                                            // months from 0. Worked value: 17 May 1990 gives
                                            // getYear 90, sent as 1990, and getMonth 4, sent as 5,
                                            // with day 17.
                                            CareOneCommands.setUserInformation(deviceType, profile.getHeight(),
                                                    profile.getWeight(), gender, profile.getBirthday().getYear() + 1900,
                                                    profile.getBirthday().getMonth() + 1, profile.getBirthday().getDate());
                                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                        } else {
                                            onPairingError(609, "cannot find profile data");
                                        }
                                    }
                                    break;
                                case 0x10: // care one set user info
                                    if (careCommand == CareCommand.SetUserInformation) {
                                        careCommand = CareCommand.GetFirmwareVersion;
                                        commandHandler.removeCallbacks(commandTimeoutTask);

                                        // The user-information reply (0x03, subcode 0x10) is
                                        // followed by the basic-info request, whose 0x02/0x01
                                        // reply carries firmware and battery.
                                        CareOneCommands.getBasicInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                    break;
                            }
                        } else {
                            onPairingError(609, "care one setting byte length not enough");
                        }
                        break;
                    case 0xaa:
                        if (data.length > 1) {
                            int subCode = data[1] & 0xFF;
                            switch (subCode) {
                                case 0x0c:
                                    if (careCommand == CareCommand.GetSerialNumber) {
                                        // Layout: [2] is the serial length and the serial starts
                                        // at [3]. Unlike the 0x0E check, trailing bytes are
                                        // allowed. Worked value: aa 0c 03 41 42 43 gives "ABC".
                                        if (data.length > 2 && data[2] >= 0 && data.length >= data[2] + 3) {
                                            careCommand = CareCommand.SaveDeviceToDatabase;
                                            commandHandler.removeCallbacks(commandTimeoutTask);

                                            byte[] result = new byte[data[2]];
                                            for (int i = 0; i < result.length; i++) {
                                                result[i] = data[i + 3];
                                            }

                                            try {
                                                finishPairing(new String(result, "UTF-8"));
                                            } catch(UnsupportedEncodingException e) {
                                                onPairingError(609, e.toString());
                                            }
                                        } else {
                                            onPairingError(609, "care one get serial number byte length not enough");
                                        }
                                    }
                                    break;
                            }
                        } else {
                            onPairingError(609, "care one setting byte length not enough");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Actions for the first Care variant. careReceiver handles its disconnect, data and battery
     * actions; the other two are ignored. The filter methods below follow the same five-action
     * pattern with each variant's suffix.
     */
    private static IntentFilter careFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE");
        intentFilter.addAction("ACTION_GET_RSSI_CARE");
        return intentFilter;
    }

    private static IntentFilter careXFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_X");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_X");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_X");
        return intentFilter;
    }

    private static IntentFilter careXHrFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_X_HR");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_X_HR");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_X_HR");
        return intentFilter;
    }

    private static IntentFilter careXeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xe");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xe");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xe");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_Xe");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_Xe");
        return intentFilter;
    }

    private static IntentFilter careXcFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xc");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xc");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xc");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_Xc");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_Xc");
        return intentFilter;
    }

    private static IntentFilter careXuFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xu");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xu");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xu");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_Xu");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_Xu");
        return intentFilter;
    }

    private static IntentFilter careXzFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xz");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xz");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xz");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_Xz");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_Xz");
        return intentFilter;
    }

    /**
     * Care One's battery action is registered but has no branch in careReceiver.
     */
    private static IntentFilter careOneFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_ONE");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_ONE");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_ONE");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_ONE");
        return intentFilter;
    }

    /**
     * Steps of the bind flow: setSleepTime, then getDeviceInfo, then getSerialNumber. Each
     * ACTION_BLE_TASK_SUCCESS moves one step on.
     */
    private enum SleepTimeStep {
        none,
        resetDevice,
        setSleepTime,
        getDeviceInfo,
        getSerialNumber
    }

    /**
     * Only bindReceiver changes sleepStep. In state none a task-success broadcast matches no case
     * and is ignored.
     */
    private SleepTimeStep sleepStep = SleepTimeStep.none;

    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        // Registered on the Application, not on mContext. Together with connectDevice it forms the
        // bind path: bind, connect, set sleep time, read device info, read serial.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_BIND_OR_UNBIND_COMPLETE":
                    // Binding finished. The 30-second bind timeout from connectDevice is replaced
                    // by a 60-second timeout that covers the connection.
                    timeoutHandler.removeCallbacks(timeoutTask);

                    BleConnectionHelper.connectBindDevice();
                    timeoutHandler.postDelayed(timeoutTask, 60000L);
                    break;
                case "ACTION_BIND_OR_UNBIND_ERROR":
                    timeoutHandler.removeCallbacks(timeoutTask);
                    // A bind error ends the run with error 28.
                    onPairingError(28, "Scan no match device");
                    break;
                case "ACTION_DEVICE_STATE_CONNECT":
                    // The device is connected. The overall timeout is dropped, and from here each
                    // task is guarded only by a 5-second command timeout.
                    timeoutHandler.removeCallbacks(timeoutTask);
                    commandHandler.removeCallbacks(commandTimeoutTask);

                    sleepStep = SleepTimeStep.setSleepTime;

                    // Each Calendar starts from now with only hour and minute replaced, so all
                    // four share today's date and the current seconds. The values sent are 12:00
                    // and 14:00, then 22:30 and 07:30, as epoch milliseconds; the last lies
                    // earlier in the day than the third.
                    Calendar deepSleepStart = Calendar.getInstance();
                    deepSleepStart.set(Calendar.HOUR_OF_DAY, 12);
                    deepSleepStart.set(Calendar.MINUTE, 0);

                    Calendar deepSleepEnd = Calendar.getInstance();
                    deepSleepEnd.set(Calendar.HOUR_OF_DAY, 14);
                    deepSleepEnd.set(Calendar.MINUTE, 0);

                    Calendar sleepStart = Calendar.getInstance();
                    sleepStart.set(Calendar.HOUR_OF_DAY, 22);
                    sleepStart.set(Calendar.MINUTE, 30);

                    Calendar sleepEnd = Calendar.getInstance();
                    sleepEnd.set(Calendar.HOUR_OF_DAY, 7);
                    sleepEnd.set(Calendar.MINUTE, 30);

                    BleConnectionHelper.setSleepTime(deepSleepStart.getTimeInMillis(), deepSleepEnd.getTimeInMillis(),
                            sleepStart.getTimeInMillis(), sleepEnd.getTimeInMillis());

                    // If the sleep-time task gets no success broadcast within 5 seconds,
                    // commandTimeoutTask reports error 29.
                    commandHandler.postDelayed(commandTimeoutTask, 5000L);

                    break;
                case "ACTION_BLE_TASK_SUCCESS":
                    // The success broadcast does not say which task finished, so sleepStep tells
                    // which task has just completed.
                    switch (sleepStep) {
                        case setSleepTime:
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            sleepStep = SleepTimeStep.getDeviceInfo;

                            BleConnectionHelper.getDeviceInfo();
                            commandHandler.postDelayed(commandTimeoutTask, 5000L);
                            break;
                        case getDeviceInfo:
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            sleepStep = SleepTimeStep.getSerialNumber;

                            try {
                                // optString returns "" when the key is missing. Any exception,
                                // such as a null deviceInfo, is swallowed and leaves
                                // firmwareVersion as it was.
                                firmwareVersion = BleConnectionHelper.deviceInfo.optString("version");
                            } catch (Exception e) {}

                            BleConnectionHelper.getSerialNumber();
                            commandHandler.postDelayed(commandTimeoutTask, 5000L);
                            break;
                        case getSerialNumber:
                            commandHandler.removeCallbacks(commandTimeoutTask);
                            try {
                                // The "imei" value becomes the serial number. If reading it
                                // throws, pairing still finishes with an empty serial.
                                String imei = BleConnectionHelper.deviceInfo.optString("imei");
                                finishPairing(imei);
                            } catch (Exception e) {
                                finishPairing("");
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * All four actions here have a branch in bindReceiver.
     */
    private static IntentFilter bindFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BIND_OR_UNBIND_COMPLETE");
        intentFilter.addAction("ACTION_BIND_OR_UNBIND_ERROR");
        intentFilter.addAction("ACTION_DEVICE_STATE_CONNECT");
        intentFilter.addAction("ACTION_BLE_TASK_SUCCESS");
        return intentFilter;
    }

    // Watch 820i
    private StringBuilder receivedData = null;
    /**
     * State for reassembling framed 820i replies. receivedData holds the payload as
     * space-separated hex text, receivingMultiPacket is true from a first packet until its last,
     * and lastPacketIndex is the index of the last packet accepted.
     */
    private boolean receivingMultiPacket = false;
    private int lastPacketIndex = -1;

    private BroadcastReceiver watchReceiver = new BroadcastReceiver() {
        // Handles the 820i framed protocol, 790 replies and text replies that arrive on the
        // second-generation X-PRO battery action. The watch types that pair through an OS bond
        // also register here, but their actions match no branch.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The disconnect action is matched in upper case, the data action in mixed case,
            // exactly as these strings are written.
            if (intent.getAction().equals("ACTION_DISCONNECT_820I")) {
                onPairingError(30, null);
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_820i")) {
                boolean isValid = false;
                byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                StringBuilder rawDataHexString = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    rawDataHexString.append(String.format("%02X ", byteChar));
                }

                // header byte: 2 bits packet tag, 5 bits packet index
                String rawDataHead = String.format("%02X", data[0]);
                // The header is turned into an eight-character bit string. Worked value: 0x43
                // gives "01000011", so tag "01" marks a first packet and bits 3–7, "00011", give
                // index 3. Bit 2 belongs to neither field.
                String binaryString = ContractHelper.hexToBinary(rawDataHead);
                String tag = binaryString.substring(0, 2);
                String packetIdentifier = binaryString.substring(3, 8);

                if (tag.equals("00")) { // single packet
                    isValid = true;
                    // A single packet replaces any partial buffer, and its bytes after the header
                    // form the whole payload.
                    receivedData = new StringBuilder();
                    for (int i = 1; i < data.length; i++) {
                        receivedData.append(String.format("%02X ", data[i]));
                    }
                } else if (tag.equals("01")) { // first packet
                    receivingMultiPacket = true;
                    // A first packet starts a new buffer and records its index as the base for the
                    // next packet.
                    lastPacketIndex = Integer.parseInt(packetIdentifier, 2);

                    receivedData = new StringBuilder();
                    for (int i = 1; i < data.length; i++) {
                        receivedData.append(String.format("%02X ", data[i]));
                    }
                } else if (tag.equals("11")) { // intermediate packet
                    if (receivingMultiPacket) {
                        int identifierValue = Integer.parseInt(packetIdentifier, 2);
                        // A packet is accepted only if its index is one more than the last, or
                        // wraps from AppState.MAX_SEQUENCE_INDEX to 0. Worked value: after index
                        // 3, index 4 is appended and index 5 is dropped. A dropped packet raises
                        // no error, and later packets keep failing the check until a new first
                        // packet arrives.
                        if ((identifierValue - lastPacketIndex) == 1 ||
                                (lastPacketIndex == AppState.MAX_SEQUENCE_INDEX && identifierValue == 0)) {
                            lastPacketIndex = identifierValue;

                            for (int i = 1; i < data.length; i++) {
                                receivedData.append(String.format("%02X ", data[i]));
                            }
                        }
                    }
                } else if (tag.equals("10")) { // last packet
                    if (receivingMultiPacket) {
                        int identifierValue = Integer.parseInt(packetIdentifier, 2);
                        if ((identifierValue - lastPacketIndex) == 1 ||
                                (lastPacketIndex == AppState.MAX_SEQUENCE_INDEX && identifierValue == 0)) {
                            lastPacketIndex = identifierValue;

                            for (int i = 1; i < data.length; i++) {
                                receivedData.append(String.format("%02X ", data[i]));
                            }
                            // Only a single packet or an in-sequence last packet completes a
                            // message. The last packet also ends the multi-packet state.
                            isValid = true;
                            receivingMultiPacket = false;
                        }
                    }
                }

                if (isValid) {
                    // The hex text is parsed back into bytes through BigInteger. The return codes
                    // handled below (0x03, 0x0E, 0x13) are nonzero and under 0x80, so a payload
                    // starting with one of them keeps that byte at packet[0].
                    BigInteger bi = new BigInteger(receivedData.toString().replace(" ", ""), 16);
                    byte[] packet = bi.toByteArray();

                    int returnCode = packet[0] & 0xFF;

                    switch (returnCode) {
                        case 0x03: // pairing time and code
                            // Same layout as the Care 0x03 reply: time at bytes 1–4 little-endian,
                            // code digits at 5–8.
                            timeoutHandler.removeCallbacks(timeoutTask);

                            byte[] timeData = new byte[4];
                            for (int i = 0; i < timeData.length; i++) {
                                timeData[i] = packet[i + 1];
                            }
                            pairTime = String.valueOf(ByteBuffer.wrap(timeData).order(ByteOrder.LITTLE_ENDIAN).getInt());

                            byte[] codeData = new byte[4];
                            for (int i = 0; i < codeData.length; i++) {
                                codeData[i] = packet[i + 1 + 4];
                            }
                            pairCode = String.format(Locale.US, "%d%d%d%d", codeData[0], codeData[1], codeData[2], codeData[3]);

                            deliverPairCode();
                            break;
                        case 0x0E:
                            // Same 0x0E layout and exact length rule as the Care reply, applied to
                            // the reassembled packet.
                            boolean isLengthValid = false;
                            if (packet.length > 4) {
                                int subCode = packet[2] & 0xFF;
                                int returnLength = packet[3];
                                if (packet.length == 4 + returnLength) { // consider error cmd lack of data length
                                    isLengthValid = true;
                                    try {
                                        byte[] result = new byte[returnLength];
                                        for (int i = 0; i < result.length; i++) {
                                            result[i] = packet[i + 4];
                                        }

                                        switch (subCode) {
                                            case 0x01:
                                                if (watchCommand == WatchCommand.GetFirmwareVersion) {
                                                    watchCommand = WatchCommand.GetSerialNumber;
                                                    commandHandler.removeCallbacks(commandTimeoutTask);

                                                    firmwareVersion = new String(result, "UTF-8");

                                                    // Commands here always name the plain 820i type,
                                                    // whichever of the two 820i types deviceType holds.
                                                    WatchCommands.sendFlagOff(AppState.DeviceType2.GoWatch820i);
                                                    commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                                }
                                                break;
                                            case 0x02:
                                                if (watchCommand == WatchCommand.GetSerialNumber) {
                                                    watchCommand = WatchCommand.SaveDeviceToDatabase;
                                                    commandHandler.removeCallbacks(commandTimeoutTask);

                                                    finishPairing(new String(result, "UTF-8"));
                                                }
                                                break;
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        onPairingError(609, e.toString());
                                    }
                                }
                            }

                            if (!isLengthValid) {
                                onPairingError(609, "get peripheral detail info byte not enough");
                            }
                            break;
                        case 0x13:
                            // The time-sync reply starts the firmware step. Its 0x0E/0x01 reply
                            // leads to the serial request and then to finishPairing.
                            if (watchCommand==WatchCommand.SyncTime) {
                                watchCommand = WatchCommand.GetFirmwareVersion;
                                commandHandler.removeCallbacks(commandTimeoutTask);

                                WatchCommands.sendFlagOn(AppState.DeviceType2.GoWatch820i);
                                commandHandler.postDelayed(commandTimeoutTask, 1000L);
                            }

                            break;
                    }
                }
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
                byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                if (data != null) {
                    // 790 replies have no step guard and no command timeout. A firmware reply
                    // always triggers the serial request, and a serial reply always finishes
                    // pairing.
                    int code = data[0];
                    switch (code) {
                        case 0x0e:
                            // Layout: [1] is the subcode, [2] the length, and the payload starts
                            // at [3]. Worked value: 0e 01 03 31 2e 30 gives firmware "1.0". A
                            // negative or too-large length ends the run with error 609.
                            if (data.length > 3 && data[2] >= 0 && data.length >= data[2] + 3) {
                                switch (data[1]) {
                                    case 0x01: // get firmware version
                                        byte[] verArr = new byte[data[2]];
                                        for (int i = 0; i < verArr.length; i++) {
                                            verArr[i] = data[i + 2 + 1];
                                        }
                                        try {
                                            firmwareVersion = new String(verArr, "UTF-8");
                                            GoWatch790Commands.getSerialNumber(deviceType);
                                        } catch (Exception e) {
                                            onPairingError(609, e.toString());
                                        }
                                        break;
                                    case 0x02: // get serial number
                                        byte[] serialArr = new byte[data[2]];
                                        for (int i = 0; i < serialArr.length; i++) {
                                            serialArr[i] = data[i + 2 + 1];
                                        }
                                        try {
                                            finishPairing(new String(serialArr, "UTF-8"));
                                        } catch (Exception e) {
                                            onPairingError(609, e.toString());
                                        }
                                        break;
                                }
                            } else {
                                onPairingError(609, "device info not enough");
                            }
                            break;
                    }
                }
            } else if (intent.getAction().equals("ACTION_BATTERY_DATA_XPRO2")) {
                byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                if (data != null) {
                    // These replies are ASCII text. The prefix is found with contains, then cut
                    // off by byte count on the assumption that it starts the message.
                    String response = new String(data);
                    if (response.contains("GETFWV,")) { // get firmware version
                        // Seven is the length of "GETFWV,", and contains guarantees at least that
                        // many bytes. Worked value: "GETFWV,1.2.3" gives "1.2.3", and the serial
                        // request follows.
                        byte[] result = new byte[data.length - 7];
                        for (int i = 7; i < data.length; i++) {
                            result[i - 7] = data[i];
                        }
                        try {
                            firmwareVersion = new String(result, "UTF-8");

                            XPro2Commands.requestSerial(deviceType);
                        } catch (Exception e) {
                            onPairingError(609, e.toString());
                        }
                    } else if (response.contains("GETSN,")) { // get serial number
                        // Six is the length of "GETSN,". Worked value: "GETSN,AB123" finishes
                        // pairing with serial "AB123".
                        byte[] result = new byte[data.length - 6];
                        for (int i = 6; i < data.length; i++) {
                            result[i - 6] = data[i];
                        }
                        try {
                            finishPairing(new String(result, "UTF-8"));
                        } catch (Exception e) {
                            onPairingError(609, e.toString());
                        }
                    }
                }
            }
        }
    };

    private static IntentFilter watch820iFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_820I");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
        intentFilter.addAction("ACTION_BATTERY_DATA_820i");
        intentFilter.addAction("ACTION_GET_RSSI_820I");
        return intentFilter;
    }

    /**
     * Registered together with the plain 820i filter for both 820i types. These action names have
     * no branch in watchReceiver.
     */
    private static IntentFilter watch820iNotifyFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_BATTERY_DATA_820i_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION");
        return intentFilter;
    }

    /**
     * The bond-paired watch types (this one, the two 110i types, the Care watch and the pilot
     * type) register filters like this one. Their outcome comes from bondReceiver, not from these
     * actions.
     */
    private static IntentFilter xProFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_X_PRO");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
        intentFilter.addAction("ACTION_BATTERY_DATA_X_PRO");
        intentFilter.addAction("ACTION_GET_RSSI_X_PRO");
        return intentFilter;
    }

    private static IntentFilter watch110iFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_110I");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_110i");
        intentFilter.addAction("ACTION_BATTERY_DATA_110i");
        intentFilter.addAction("ACTION_GET_RSSI_110I");
        return intentFilter;
    }

    private static IntentFilter watch110iPlusFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_110I_PLUS");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_110I_PLUS");
        intentFilter.addAction("ACTION_BATTERY_DATA_110I_PLUS");
        intentFilter.addAction("ACTION_GET_RSSI_110I_PLUS");
        return intentFilter;
    }

    private static IntentFilter careWatchFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_WATCH");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
        intentFilter.addAction("ACTION_BATTERY_DATA_CARE_WATCH");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_WATCH");
        return intentFilter;
    }

    private static IntentFilter watch790Filter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_790");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_790");
        intentFilter.addAction("ACTION_BATTERY_DATA_790");
        intentFilter.addAction("ACTION_GET_RSSI_790");
        return intentFilter;
    }

    private static IntentFilter xPro2Filter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_XPRO2");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_XPRO2");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_XPRO2");
        intentFilter.addAction("ACTION_BATTERY_DATA_XPRO2");
        intentFilter.addAction("ACTION_GET_RSSI_XPRO2");
        return intentFilter;
    }

    private static IntentFilter spovanPilotFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_BATTERY_DATA_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_GET_RSSI_SPOVAN_PILOT");
        return intentFilter;
    }

    /**
     * Unregisters first so repeated calls never stack registrations. It then sets deviceName and
     * registers the one receiver for deviceType. It returns false only when both contexts are
     * null; an unlisted type registers nothing but still returns true. On success it clears
     * existing OS bonds to same-named devices.
     */
    private boolean registerReceivers() {
        unregisterReceivers();

        boolean result = true;
        if ((mContext == null && application == null)) {
            result = false;
        } else {
            switch (deviceType) {
                case MelriDorCare:
                    deviceName = "MelriDor CARE";
                    mContext.registerReceiver(careReceiver, careFilter());
                    break;
                case MelriDorCareX:
                    deviceName = "MelriDor CAREX";
                    mContext.registerReceiver(careReceiver, careXFilter());
                    break;
                case MelriDorCareXHR:
                    deviceName = "MelriDor CAREX HR";
                    mContext.registerReceiver(careReceiver, careXHrFilter());
                    break;
                case MelriDorCareXe:
                    deviceName = "MelriDor CARE Xe";
                    mContext.registerReceiver(careReceiver, careXeFilter());
                    break;
                case MelriDorCareXc:
                    deviceName = "MelriDor CARE Xc";
                    mContext.registerReceiver(careReceiver, careXcFilter());
                    break;
                case MelriDorCareXu:
                    deviceName = "MelriDor CARE Xu";
                    mContext.registerReceiver(careReceiver, careXuFilter());
                    break;
                case MelriDorCareXz:
                    deviceName = "MelriDor CARE Xz";
                    mContext.registerReceiver(careReceiver, careXzFilter());
                    break;
                case MelriDorCareOne:
                    deviceName = "Care One";
                    mContext.registerReceiver(careReceiver, careOneFilter());
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    // Both 820i types share one advertised name. The scan callback tells them
                    // apart by a service UUID instead.
                    deviceName = "MelriDor_IRONMAN";
                    mContext.registerReceiver(watchReceiver, watch820iFilter());
                    mContext.registerReceiver(watchReceiver, watch820iNotifyFilter());
                    break;
                case MelriDorFit:
                    deviceName = "MELRIDOR Fit S100";
                    mContext.registerReceiver(fitReceiver, fitFilter());
                    break;
                case MelriDorFitPlus:
                    deviceName = "Electronic Scale";
                    mContext.registerReceiver(fitReceiver, fitPlusFilter());
                    break;
                case MelriDorCare2HR:
                    deviceName = "Care 2 HR";
                    // The bind type registers on the Application, the same object
                    // unregisterReceivers uses for bindReceiver.
                    application.registerReceiver(bindReceiver, bindFilter());
                    break;
                case GoWatchXPRO:
                    deviceName = "MelriDor_X-PRO";
                    mContext.registerReceiver(watchReceiver, xProFilter());
                    break;
                case GoWatch110i:
                    deviceName = "MelriDor_110i";
                    mContext.registerReceiver(watchReceiver, watch110iFilter());
                    break;
                case GoWatch110iPlus:
                    deviceName = "MelriDor_110i_Plus";
                    mContext.registerReceiver(watchReceiver, watch110iPlusFilter());
                    break;
                case CareWatch:
                    deviceName = "MelriDor_CARE_WATCH";
                    mContext.registerReceiver(watchReceiver, careWatchFilter());
                    break;
                case GoWatch790:
                    deviceName = "MelriDor_790";
                    mContext.registerReceiver(watchReceiver, watch790Filter());
                    break;
                case GoWatchXPRO2:
                    deviceName = "MelriDor XPRO2";
                    mContext.registerReceiver(watchReceiver, xPro2Filter());
                    break;
                case SpovanPilot:
                    deviceName = "SPOVAN_PILOT";
                    mContext.registerReceiver(watchReceiver, spovanPilotFilter());
                    break;
                case MelriDorPulse:
                    deviceName = "BT-BPM V125";
                    mContext.registerReceiver(pulseReceiver, pulseFilter());
                    break;
                default:
                    break;
            }
        }

        if (result) {
            // startNewPairing and connectDevice both call this method, so same-named bonds are
            // removed before a scan and again before a connect or createBond.
            bondExistingDevices();
        }

        return result;
    }

    /**
     * Unregisters all five type receivers whatever the type, bindReceiver against application and
     * the rest against mContext. bondReceiver is handled separately by unregisterBondReceiver.
     */
    public void unregisterReceivers() {
        ContractHelper.unregisterReceiver(mContext, fitReceiver);
        ContractHelper.unregisterReceiver(mContext, careReceiver);
        ContractHelper.unregisterReceiver(mContext, watchReceiver);
        ContractHelper.unregisterReceiver(application, bindReceiver);
        ContractHelper.unregisterReceiver(mContext, pulseReceiver);
    }

    /**
     * Reached from stopScanTask with a null callback, or directly by callers. currentAddress is
     * set first because finishPairing saves it. GATT types connect with a 30-second overall
     * timeout; bond types call createBond with no timeout; the bind type starts bindDevice.
     */
    public void connectDevice(
            final BluetoothDevice device, boolean isIronManSupportNotification,
            DeviceSetupCallbacks.PairingCallback deliverCallback) {
        currentAddress = device.getAddress();
        if (deliverCallback != null) {
            pairingCallback = deliverCallback;
        }

        if (registerReceivers()) {
            switch (deviceType) {
                case MelriDorCare:
                    CareConnection.info.setDeviceAddress(device.getAddress(), null);
                    CareConnection.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareX:
                    CareXConnection.info.setDeviceAddress(device.getAddress(), null);
                    CareXConnection.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareXHR:
                    CareXHrConnection.info.setDeviceAddress(device.getAddress(), null);
                    CareXHrConnection.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareXe:
                    CareXeDevice.info.setDeviceAddress(device.getAddress(), null);
                    CareXeDevice.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareXc:
                    CareXcConnection.info.setDeviceAddress(device.getAddress(), null);
                    CareXcConnection.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareXu:
                    CareXuDevice.info.setDeviceAddress(device.getAddress(), null);
                    CareXuDevice.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareXz:
                    CareXzDevice.info.setDeviceAddress(device.getAddress(), null);
                    CareXzDevice.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareOne:
                    // Care One starts at SyncTime so that its first reply, 0x03/0x01, passes the
                    // step guard.
                    careCommand = CareCommand.SyncTime;
                    CareOneConnection.info.setDeviceAddress(device.getAddress(), null);
                    CareOneConnection.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    // The flag comes from the scan record. onSystemPairing dereferences
                    // pairingCallback, so a callback must already be set. The OS bond then drives
                    // the rest through bondReceiver.
                    if (isIronManSupportNotification) {
                        pairingCallback.onSystemPairing();
                        createBond(device);
                    } else {
                        GoWatch820iDevice.info.setDeviceAddress(device.getAddress(), null);
                        GoWatch820iDevice.info.connect(true, true);
                        timeoutHandler.postDelayed(timeoutTask, 30000L);
                    }
                    break;
                case MelriDorFit:
                    // Resets the Fit write counter for this connection.
                    retryCount = 1;
                    FitDevice.info.setDeviceAddress(device.getAddress(), null);
                    FitDevice.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorFitPlus:
                    retryCount = 1;
                    FitPlusDevice.info.setDeviceAddress(device.getAddress(), null);
                    FitPlusDevice.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCare2HR:
                    // The bind flow steps through sleepStep, while careCommand set here only names
                    // the step if commandTimeoutTask fires.
                    careCommand = CareCommand.SyncTime;
                    BleConnectionHelper.bindDevice(device.getAddress(), device.getName());
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case GoWatchXPRO:
                case GoWatch110i:
                case GoWatch110iPlus:
                case CareWatch:
                case SpovanPilot:
                    // No overall timeout is armed on this path. Completion or failure comes only
                    // from bond-state broadcasts.
                    createBond(device);
                    break;
                case GoWatch790:
                    GoWatch790Device.info.setDeviceAddress(device.getAddress(), null);
                    GoWatch790Device.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case GoWatchXPRO2:
                    GoWatchXPro2Device.info.setDeviceAddress(device.getAddress(), null);
                    GoWatchXPro2Device.info.connect(true, true);
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                default:
                    // Types without a connect path, including the pulse type, end here with error
                    // 28.
                    onPairingError(28, "device type" +
                            ContractHelper.getDeviceTypeName(deviceType) + "not support");
                    break;
            }
        } else {
            onPairingError(618, "CANNOT_REGISTER_RECEIVER");
        }
    }

    // Bond
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        // Listens to OS bond broadcasts only while createBond is in progress. It forwards pairing
        // prompts, and once bonding ends it looks up the bonded devices to decide between
        // finishing and failing.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) { // API: 19
                // The prompt is forwarded on API 19 and above. On API 18, BOND_BONDING is used as
                // the prompt instead.
                if (Build.VERSION.SDK_INT >= 19) {
                    forwardPairRequest((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    case BluetoothDevice.BOND_BONDING:
                        if (Build.VERSION.SDK_INT == 18) {
                            forwardPairRequest((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // Once bonded the receiver is removed, so the bonded-device check runs
                        // once per bond.
                        unregisterBondReceiver();
                        checkBondedDevices();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A bond that ends in BOND_NONE still runs the check. It finishes only if
                        // some other same-named device is already bonded, otherwise it fails with
                        // error 28.
                        currentAddress = ""; // reset
                        checkBondedDevices();
                        break;
                }
            }
        }

        // Dereferences pairingCallback with no null check.
        private void forwardPairRequest(BluetoothDevice device) {
            pairingCallback.onPairingRequest(device);
        }

        // Keeps the first bonded device with the expected name and removes the bonds of any
        // further ones, e.g. of two same-named devices the first seen is kept. Set iteration order
        // decides which is first. A valid kept address finishes with SYSTEM_PAIRING.
        private void checkBondedDevices() {
            BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();

            if (bondedDevices != null) {
                currentAddress = "";
                for (BluetoothDevice pairedDevice : bondedDevices) {
                    if (pairedDevice.getName() != null && pairedDevice.getName().equals(deviceName)) {
                        // currentAddress was just set to "", which fails checkBluetoothAddress, so
                        // the first match always claims it.
                        if (!BluetoothAdapter.checkBluetoothAddress(currentAddress)) {
                            currentAddress = pairedDevice.getAddress();
                        } else {
                            removeBond(pairedDevice);
                        }
                    }
                }

                if (BluetoothAdapter.checkBluetoothAddress(currentAddress)) {
                    finishPairing("SYSTEM_PAIRING");
                } else {
                    onPairingError(28, "DEVICE NOT FOUND");
                }
            } else {
                onPairingError(28, "DEVICE NOT FOUND");
            }
        }
    };

    private void registerBondReceiver() {
        // Unregistering first prevents a double registration when createBond runs again on the
        // same instance.
        unregisterBondReceiver();
        final IntentFilter bondFilter = new IntentFilter();
        bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mContext.registerReceiver(bondReceiver, bondFilter);
    }

    private void unregisterBondReceiver() {
        ContractHelper.unregisterReceiver(mContext, bondReceiver);
    }

    /**
     * Removes every OS bond whose name equals deviceName, using mContext if set and application
     * otherwise. With both null nothing is removed.
     */
    private void bondExistingDevices() {
        Set<BluetoothDevice> bondedDevices = null;
        if (mContext != null) {
            BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            bondedDevices = btAdapter.getBondedDevices();
        } else if (application != null) {
            BluetoothManager btManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            bondedDevices = btAdapter.getBondedDevices();
        }

        if (bondedDevices != null) {
            for (BluetoothDevice pairedDevice : bondedDevices) {
                if (pairedDevice.getName() != null && pairedDevice.getName().equals(deviceName)) {
                    removeBond(pairedDevice);
                }
            }
        }
    }

    /**
     * Set by createBond and used by setPin, so setPin only works after a bond has been started.
     */
    private BluetoothDevice pendingDevice;

    /**
     * The receiver is registered before the bond starts so that no state change is missed.
     * createBond is invoked by reflection, and any failure ends the run with error 610.
     */
    private void createBond(BluetoothDevice device) {
        try {
            pendingDevice = device;
            registerBondReceiver();
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(pendingDevice, (Object[]) null);
        } catch (Exception e) {
            onPairingError(610, e.toString());
        }
    }

    /**
     * Invoked by reflection. A failure calls Assert.fail, which throws AssertionFailedError out to
     * registerReceivers or checkBondedDevices.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    // Main
    private static BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Uses the static adapter that the constructor set. A device counts as a match when its
     * trimmed name fits deviceName. Each advertisement adds an entry, so one device can fill
     * several of the five slots that end the scan early.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean matchDevice = false;
            if (device.getName() != null) {
                // The two names in the first case match when the advertised name merely contains
                // them, e.g. the expected name followed by a suffix. All other names must match
                // exactly.
                switch (deviceName) {
                    case "Care 2 HR":
                    case "MelriDor XPRO2":
                        matchDevice = device.getName().trim().contains(deviceName);
                        break;
                    default:
                        matchDevice = device.getName().trim().equals(deviceName);
                        break;
                }
            }

            if (matchDevice) {
                boolean isIronManSupportNotification = false;

                if (deviceName.equals("MelriDor_IRONMAN")) {
                    ScanRecord parsedRecord = ContractHelper.parseScanRecord(scanRecord);
                    if (parsedRecord != null && parsedRecord.serviceUuids != null) {
                        for (UUID uuid : parsedRecord.serviceUuids) {
                            // The notification-capable 820i is recognised by any advertised
                            // service UUID whose text contains "1790".
                            if (uuid.toString().toLowerCase().contains("1790".toLowerCase())) {
                                isIronManSupportNotification = true;
                                break;
                            }
                        }
                    }
                }

                scanResults.add(new ScanResult(device, rssi, isIronManSupportNotification));

                // Five matches stop the scan at once. stopScanTask is posted instead of waiting
                // for the 15-second delay, which is cancelled first so the pick runs only once.
                if (scanResults.size() >= 5) {
                    scanHandler.removeCallbacks(stopScanTask);
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    scanHandler.post(stopScanTask);
                }
            }
        }
    };

    /**
     * Static, so every instance shares one list. startNewPairing clears it before each scan.
     */
    private static ArrayList<ScanResult> scanResults = new ArrayList<>();

    /**
     * new Handler() binds to the Looper of the thread that builds the manager, so construction
     * must happen on a thread that has one. The same holds for the other two handlers.
     */
    private Handler scanHandler = new Handler();

    /**
     * Picks the match with the highest RSSI among entries with a valid address. Worked value:
     * entries at -70 and -55 select the one at -55. An RSSI of -999 means nothing was picked and
     * the run fails with error 28.
     */
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            scanHandler.removeCallbacks(stopScanTask);
            timeoutHandler.removeCallbacks(timeoutTask);

            mBluetoothAdapter.stopLeScan(leScanCallback);
            ScanResult result = new ScanResult();

            // keep the matching device with the strongest signal
            if (scanResults.size() != 0) {
                for (ScanResult sr : scanResults) {
                    if (BluetoothAdapter.checkBluetoothAddress(sr.getDevice().getAddress())) {
                        if (sr.getRssi() > result.getRssi()) {
                            result = sr;
                        }
                    }
                }
            }

            if (result.getRssi() != -999) {
                // A null callback keeps the one set by startNewPairing.
                connectDevice(result.getDevice(), result.isSupportNotification(), null);
            } else {
                onPairingError(28, "Scan no match device");
            }
        }
    };

    /**
     * The bind type is set up on the Application. The listed types prefer AlarmScheduler's
     * application context and fall back to the activity; all other types use the activity. The
     * chosen context also becomes the one the type's connection singleton keeps.
     */
    public PairingManager (Activity activity, AppState.DeviceType2 type) {
        this.mActivity = activity;
        if (type == AppState.DeviceType2.MelriDorCare2HR) {
            initWithApplication(this.mActivity.getApplication());
        } else {
            switch (type) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                case MelriDorCareXe:
                case MelriDorCareXc:
                case MelriDorCareXu:
                case MelriDorCareXz:
                case MelriDorCareOne:
                case GoWatch820iSupportNotification:
                case GoWatchXPRO:
                case GoWatch110i:
                case GoWatch110iPlus:
                case CareWatch:
                case SpovanPilot:
                    if (AlarmScheduler.getAppContext() != null) {
                        initDevice(false, AlarmScheduler.getAppContext(), type);
                    } else {
                        initDevice(true, this.mActivity, type);
                    }
                    break;
                default:
                    initDevice(true, this.mActivity, type);
            }
        }

        // A new instance never starts with a pending pair confirmation.
        pairConfirmPending = false;
    }

    /**
     * Overall timeout. It is armed for 30 seconds by connectDevice and for 60 seconds after
     * binding, and cancelled when the device first answers or in onPairingComplete. If it fires,
     * the run ends with error 28.
     */
    private Handler timeoutHandler = new Handler();

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onPairingError(28, "DEVICE NOT FOUND");
        }
    };

    private Handler commandHandler = new Handler();

    /**
     * Per-step timeout for the command sequences. It names the current step from careCommand or
     * watchCommand and reports error 29. Types not listed, such as Care One, the 790 and Fit Plus,
     * report an empty step name.
     */
    private final Runnable commandTimeoutTask = new Runnable() {
        @Override
        public void run() {
            commandHandler.removeCallbacks(commandTimeoutTask);
            String step = "";

            switch (deviceType) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                case MelriDorCareXe:
                case MelriDorCareXc:
                case MelriDorCareXu:
                case MelriDorCareXz:
                case MelriDorCare2HR:
                    switch (careCommand) {
                        case GetBatteryInfo:
                            step = "GetBatteryInfo";
                            break;
                        case SyncTime:
                            step = "SyncTime";
                            break;
                        case SetUserInformation:
                            step = "SetUserInformation";
                            break;
                        case UpdateSettingToDevice:
                            step = "UpdateSettingToDevice";
                            break;
                        case GetFirmwareVersion:
                            step = "GetFirmwareVersion";
                            break;
                        case GetSerialNumber:
                            step = "GetSerialNumber";
                            break;
                        case SaveDeviceToDatabase:
                            step = "SaveDeviceToDatabase";
                            break;
                    }
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    switch (watchCommand) {
                        case SyncTime:
                            step = "SyncTime";
                            break;
                        case GetFirmwareVersion:
                            step = "GetFirmwareVersion";
                            break;
                        case GetSerialNumber:
                            step = "GetSerialNumber";
                            break;
                        case SaveDeviceToDatabase:
                            step = "SaveDeviceToDatabase";
                            break;
                    }
                    break;
                case MelriDorFit:
                    step = "SetUserSetting";
                    break;
            }
            onPairingError(29, "WRITE_COMMAND_TO_DEVICE_TIMEOUT:" + step);
        }
    };

    /**
     * Start the pairing process. Assign broadcast receivers and callback methods where the new pairing should be report to.
     *
     * @param newPairingCallback callback receiving the pairing result
     */
    public void startNewPairing(DeviceSetupCallbacks.PairingCallback newPairingCallback) {
        // Order matters: check Bluetooth, register receivers, clear the address and pair code,
        // drop any link the type's singleton holds, then scan. The pulse type skips the scan and
        // uses PulseDeviceManager's scanner instead.
        pairConfirmPending = false;
        pairingCallback = newPairingCallback;

        if (isBluetoothEnabled()) {
            if(registerReceivers()) {
                currentAddress = "";
                pairCode = "";
                pairTime = "";

                boolean result = true;
                // result stays true for every type with a scan path. Pulse and unknown types set
                // it to false.
                switch (deviceType) {
                    case MelriDorCare:
                        CareConnection.info.disconnect();
                        break;
                    case MelriDorCareX:
                        CareXConnection.info.disconnect();
                        break;
                    case MelriDorCareXHR:
                        CareXHrConnection.info.disconnect();
                        break;
                    case MelriDorCareXe:
                        CareXeDevice.info.disconnect();
                        break;
                    case MelriDorCareXc:
                        CareXcConnection.info.disconnect();
                        break;
                    case MelriDorCareXu:
                        CareXuDevice.info.disconnect();
                        break;
                    case MelriDorCareXz:
                        CareXzDevice.info.disconnect();
                        break;
                    case MelriDorCareOne:
                        CareOneConnection.info.disconnect();
                        break;
                    case GoWatch820i:
                    case GoWatch820iSupportNotification:
                        GoWatch820iDevice.info.disconnect();
                        GoWatch820iNotifyDevice.info.disconnect();
                        break;
                    case MelriDorFit:
                        FitDevice.info.disconnect();
                        break;
                    case MelriDorFitPlus:
                        FitPlusDevice.info.disconnect();
                        break;
                    case MelriDorCare2HR:
                        if (BleConnectionHelper.application == null) {
                            BleConnectionHelper.init(application);
                        }
                        BleConnectionHelper.disconnect(null, false);
                        break;
                    case GoWatchXPRO:
                        GoWatchXProDevice.info.disconnect();
                        break;
                    case GoWatch110i:
                        GoWatch110iDevice.info.disconnect();
                        break;
                    case GoWatch110iPlus:
                        GoWatch110iPlusDevice.info.disconnect();
                        break;
                    case CareWatch:
                        CareWatchConnection.info.disconnect();
                        break;
                    case GoWatch790:
                        GoWatch790Device.info.disconnect();
                        break;
                    case GoWatchXPRO2:
                        GoWatchXPro2Device.info.disconnect();
                        break;
                    case SpovanPilot:
                        SpovanPilotDevice.info.disconnect();
                        break;
                    default:
                        result = false;
                        break;
                }

                if (result) {
                    scanResults.clear();

                    scanHandler.removeCallbacks(stopScanTask);
                    // Stopping before starting ensures repeated calls leave only one scan running.
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    mBluetoothAdapter.startLeScan(leScanCallback);

                    bondExistingDevices();
                    // Scan for 15 seconds, then connect to the strongest match
                    scanHandler.postDelayed(stopScanTask, 15000L);
                } else if (deviceType == AppState.DeviceType2.MelriDorPulse) {
                    // The pulse scanner is created once and restarted on later runs. Results
                    // arrive as pulseReceiver broadcasts.
                    if (PulseDeviceManager.scanner == null) {
                        PulseDeviceManager.startScan(mContext);
                    }
                    PulseDeviceManager.restartScan();
                } else {
                    // Assert.fail throws AssertionFailedError for types that support neither path.
                    Assert.fail(ContractHelper.getDeviceTypeName(deviceType) + " didn't support new pairing");
                }
            } else {
                onPairingError(618, "CANNOT_REGISTER_RECEIVER");
            }
        } else {
            onPairingError(11, "SYSTEM_BLUETOOTH_IS_DISABLE");
        }
    }

    /**
     * Set by connectDevice, checkBondedDevices or the pulse broadcast. finishPairing saves it as
     * the MAC address and uses it as the record key.
     */
    private String currentAddress = "";
    /**
     * Filled only by a 0x03 reply, so types without a pair-code step save empty values.
     */
    private String pairCode = "", pairTime = "";
    /**
     * batteryLevel and firmwareVersion are filled during the step sequences and saved by
     * finishPairing.
     */
    private String batteryLevel = "";
    private String firmwareVersion = "";

    /**
     * Passes pairCode to the caller through onPairCode, the same callback onPairingComplete later
     * uses for the final result.
     */
    private void deliverPairCode() {
        if (pairingCallback != null) {
            pairingCallback.onPairCode(pairCode);
        } else {
            Assert.fail("mNewPairingCallback == null");
        }
    }

    /**
     * Reads back the record finishPairing just saved, and sends its stored pair code and time to
     * the connected device before onPairingComplete closes the link.
     */
    private void writePairCodeToDevice() {
        DeviceInfo device = ContractHelper.getInstance(mContext).getDeviceInfo(ContractHelper.getDeviceTypeName(deviceType));

        if (device != null) {
            JSONObject savedState;

            try {
                savedState = new JSONObject(device.getDeviceJson());
            } catch (JSONException e) {
                // Unparsable JSON becomes an empty object. optString then returns "", and nothing
                // is written.
                savedState = new JSONObject();
            }

            String localCode = savedState.optString("pairCode");
            String localTime = savedState.optString("pairTime");
            byte[] writeData = null, writeData2 = null;

            if (localCode.length() != 0 && localTime.length() != 0) {
                // Frame layout: 01 01, the time bytes at slots 2–5, then one code digit per byte
                // at slots 6–9. Worked value: time 10000 and code "1234" give 01 01 10 27 00 00 01
                // 02 03 04.
                writeData = new byte[10];
                writeData[0] = 0x01;
                writeData[1] = 0x01;

                byte[] timeBytes = ContractHelper.toIntBytes(Integer.valueOf(localTime), ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < timeBytes.length; i++) {
                    writeData[i + 2] = timeBytes[i];
                }

                // Each character of the stored code is parsed as a number, so the code needs at
                // least four digit characters, e.g. "1234" gives 1, 2, 3, 4.
                writeData[6] = (byte) Integer.parseInt(localCode.substring(0, 1));
                writeData[7] = (byte) Integer.parseInt(localCode.substring(1, 2));
                writeData[8] = (byte) Integer.parseInt(localCode.substring(2, 3));
                writeData[9] = (byte) Integer.parseInt(localCode.substring(3, 4));

                // The second frame is 00 01 followed by bytes 1–9 of the first frame, 11 bytes in
                // total.
                writeData2 = new byte[11];
                writeData2[0] = 0x00;
                writeData2[1] = 0x01;
                for (int i = 1; i < writeData.length; i++) {
                    writeData2[i + 1] = writeData[i];
                }
            }

            if (writeData != null && writeData2 != null) {
                switch (deviceType) {
                    case MelriDorCare:
                        CareConnection.info.sendCommand(writeData);
                        break;
                    case MelriDorCareX:
                        CareXConnection.info.sendCommand(writeData);
                        break;
                    case MelriDorCareXHR:
                        CareXHrConnection.info.sendCommand(writeData);
                        break;
                    case MelriDorCareXe:
                        CareXeDevice.info.sendCommand(writeData);
                        break;
                    case MelriDorCareXc:
                        CareXcConnection.info.sendCommand(writeData);
                        break;
                    case MelriDorCareXu:
                        CareXuDevice.info.sendCommand(writeData);
                        break;
                    case MelriDorCareXz:
                        CareXzDevice.info.sendCommand(writeData);
                        break;
                    case MelriDorCareOne:
                        // Care One is sent a single zero byte through writeData instead of the
                        // code frame.
                        CareOneConnection.info.writeData(new byte[1]);
                        break;
                    case GoWatch820i:
                        GoWatch820iDevice.info.sendCommand(writeData);
                        break;
                }
            }
        }
    }

    /**
     * Cancels the overall timeout, finishes the device-side work for the type, then removes all
     * receivers and reports the result. Types not listed in the switch only get the report.
     */
    private void onPairingComplete(boolean isSystemPairing) {
        timeoutHandler.removeCallbacks(timeoutTask);

        switch (deviceType) {
            case MelriDorCare:
                writePairCodeToDevice();
                CareConnection.info.closeConnection();
                break;
            case MelriDorCareX:
                writePairCodeToDevice();
                CareXConnection.info.closeConnection();
                break;
            case MelriDorCareXHR:
                writePairCodeToDevice();
                CareXHrConnection.info.closeConnection();
                break;
            case MelriDorCareXe:
                writePairCodeToDevice();
                CareXeDevice.info.closeConnection();
                break;
            case MelriDorCareXc:
                writePairCodeToDevice();
                CareXcConnection.info.closeConnection();
                break;
            case MelriDorCareXu:
                writePairCodeToDevice();
                CareXuDevice.info.closeConnection();
                break;
            case MelriDorCareXz:
                writePairCodeToDevice();
                CareXzDevice.info.closeConnection();
                break;
            case MelriDorCareOne:
                writePairCodeToDevice();
                CareOneConnection.info.closeConnection();
                break;
            case GoWatch820i:
                if (!isSystemPairing) {
                    // pairConfirmPending is set by confirmPairCode. In that case the 820i is sent
                    // requestSetup; otherwise it gets the stored code and its link is closed. A
                    // system-paired 820i skips both.
                    if (pairConfirmPending) {
                        WatchCommands.requestSetup(AppState.DeviceType2.GoWatch820i);
                    } else {
                        writePairCodeToDevice();
                        GoWatch820iDevice.info.closeConnection();
                    }
                }
                break;
        }

        unregisterBondReceiver();
        if (pairingCallback != null) {
            unregisterReceivers();
            // A system bond is reported as the string "SYSTEM_PAIRING"; any other run reports its
            // pair code.
            pairingCallback.onPairCode(isSystemPairing ? "SYSTEM_PAIRING" : pairCode);
        } else {
            Assert.fail("mNewPairingCallback == null");
        }
    }

    /**
     * Removes the bond receiver, drops the type's link, then unregisters the type receivers and
     * reports the error code and message.
     */
    private void onPairingError(int errorCode, String error) {
        unregisterBondReceiver();

        switch (deviceType) {
            case MelriDorCare:
                CareConnection.info.disconnect();
                break;
            case MelriDorCareX:
                CareXConnection.info.disconnect();
                break;
            case MelriDorCareXHR:
                CareXHrConnection.info.disconnect();
                break;
            case MelriDorCareXe:
                CareXeDevice.info.disconnect();
                break;
            case MelriDorCareXc:
                CareXcConnection.info.disconnect();
                break;
            case MelriDorCareXu:
                CareXuDevice.info.disconnect();
                break;
            case MelriDorCareXz:
                CareXzDevice.info.disconnect();
                break;
            case MelriDorCareOne:
                CareOneConnection.info.disconnect();
                break;
            case GoWatch820i:
            case GoWatch820iSupportNotification:
                GoWatch820iDevice.info.disconnect();
                GoWatch820iNotifyDevice.info.disconnect();
                break;
            case MelriDorFit:
                FitDevice.info.disconnect();
                break;
            case MelriDorFitPlus:
                FitPlusDevice.info.disconnect();
                break;
            case MelriDorCare2HR:
                BleConnectionHelper.disconnect(null, false);
                break;
            case GoWatchXPRO:
                GoWatchXProDevice.info.disconnect();
                break;
            case GoWatch110i:
                GoWatch110iDevice.info.disconnect();
                break;
            case GoWatch110iPlus:
                GoWatch110iPlusDevice.info.disconnect();
                break;
            case CareWatch:
                CareWatchConnection.info.disconnect();
                break;
            case GoWatch790:
                GoWatch790Device.info.disconnect();
                break;
            case GoWatchXPRO2:
                GoWatchXPro2Device.info.disconnect();
                break;
            case SpovanPilot:
                SpovanPilotDevice.info.disconnect();
                break;
        }

        if (pairingCallback != null) {
            unregisterReceivers();
            pairingCallback.onError(errorCode, error);
        } else {
            Assert.fail("mNewPairingCallback == null");
        }
    }

    /**
     * Removes other paired devices of the same family, saves the new device and syncs the device list.
     *
     * @param serialNumber serial number read from the device, or "SYSTEM_PAIRING" for a system bond
     */
    private void finishPairing(final String serialNumber) {
        // Clears conflicting stored devices, saves the new record keyed by currentAddress, uploads
        // the device list to the cloud, then completes. The serial argument "SYSTEM_PAIRING" marks
        // an OS-bond pairing rather than a real serial number.
        Context context = null;
        String typeName = ContractHelper.getDeviceTypeName(deviceType);
        try {
            switch (deviceType) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                case MelriDorCareXe:
                case MelriDorCareXc:
                case MelriDorCareXu:
                case MelriDorCareXz:
                case MelriDorCareOne:
                case MelriDorCare2HR:
                    boolean hasCare = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CARE");
                    boolean hasCareX = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREX");
                    boolean hasCareXHr = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREXPlusHR");
                    boolean hasCareXe = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREXe");
                    boolean hasCareXc = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREXc");
                    boolean hasCareXu = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREXu");
                    boolean hasCareXz = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREXz");
                    boolean hasCareOne = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CAREONE");
                    boolean hasCare2 = ContractHelper.getInstance(mContext).hasDevice("MelriDor_CARE2");
                    // Every Care-family type that is already stored, other than the one being
                    // paired, is unpaired. Worked value: pairing a Care X while a Care One is
                    // stored unpairs the Care One.
                    if (hasCare && deviceType != AppState.DeviceType2.MelriDorCare) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CARE", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CARE", false), null);
                    }
                    if (hasCareX && deviceType != AppState.DeviceType2.MelriDorCareX) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREX", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREX", false), null);
                    }
                    if (hasCareXHr && deviceType != AppState.DeviceType2.MelriDorCareXHR) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREXPlusHR", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREXPlusHR", false), null);
                    }
                    if (hasCareXe && deviceType != AppState.DeviceType2.MelriDorCareXe) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREXe", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREXe", false), null);
                    }
                    if (hasCareXc && deviceType != AppState.DeviceType2.MelriDorCareXc) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREXc", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREXc", false), null);
                    }
                    if (hasCareXu && deviceType != AppState.DeviceType2.MelriDorCareXu) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREXu", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREXu", false), null);
                    }
                    if (hasCareXz && deviceType != AppState.DeviceType2.MelriDorCareXz) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREXz", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREXz", false), null);
                    }
                    if (hasCareOne && deviceType != AppState.DeviceType2.MelriDorCareOne) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CAREONE", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CAREONE", false), null);
                    }
                    if (hasCare2 && deviceType != AppState.DeviceType2.MelriDorCare2HR) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType("MelriDor_CARE2", false))
                                .unpair(ContractHelper.getDeviceType("MelriDor_CARE2", false), null);
                    }
                    break;
                default:
                    // Other types unpair an existing record of their own type first. The flag
                    // passed to getDeviceType is true only for a SYSTEM_PAIRING run whose type
                    // name is GoWatch820i.
                    if (ContractHelper.getInstance(mContext).hasDevice(typeName)) {
                        new UnpairingManager(mActivity, ContractHelper.getDeviceType(typeName,
                                serialNumber.equals("SYSTEM_PAIRING") && typeName.equals("GoWatch820i")))
                                .unpair(ContractHelper.getDeviceType(typeName,
                                        serialNumber.equals("SYSTEM_PAIRING") && typeName.equals("GoWatch820i")), null);
                    }
                    break;
            }

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setBatteryLevel(batteryLevel);
            deviceInfo.setDeviceName(typeName);
            deviceInfo.setMacAddress(currentAddress);
            JSONObject details = new JSONObject();
            // The record JSON holds a fixed version tag, the pair code and time, the serial and
            // the firmware version.
            details.put("detailsVersion", "v20160527");
            details.put("pairCode", pairCode);
            details.put("pairTime", pairTime);
            // A system bond stores an empty serial. Only the 820i type also stores
            // supportNotification = true.
            if (serialNumber.equals("SYSTEM_PAIRING")) {
                details.put("serialNumber", "");
                if (typeName.equals("GoWatch820i")) {
                    details.put("supportNotification", true);
                }
            } else {
                details.put("serialNumber", serialNumber);
            }
            details.put("firmwareVersion", firmwareVersion);
            deviceInfo.setDeviceJson(details.toString());
            deviceInfo.setPairedTime(ContractHelper.formatDateTime(new Date()));
            // A result of -1 means no row was written, and the run ends with error 619.
            if (ContractHelper.getInstance(mContext).updateDevice(deviceInfo, deviceInfo.getMacAddress()) != -1L) {
                ArrayList<DeviceInfo> devices = (ArrayList) ContractHelper.getInstance(mContext).getDevices();
                if (devices.size() > 0) {
                    if (mContext != null) {
                        context = mContext;
                    } else if (application != null) {
                        context = application;
                    }
                    // Uses mContext if set, else application.
                    new DataSyncManager().uploadDevices(context, DataSyncManager.SyncTarget.Cloud, devices,
                            new CommentListeners.CloudSyncCallback() {
                                @Override
                                public void onSuccess() {
                                    // Both upload callbacks complete the pairing, so a failed
                                    // cloud upload still counts as success.
                                    onPairingComplete(serialNumber.equals("SYSTEM_PAIRING"));
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    onPairingComplete(serialNumber.equals("SYSTEM_PAIRING"));
                                }
                            });
                }
            } else {
                onPairingError(619, "no row affected");
            }
        } catch (JSONException e) {
            // Only the JSON put calls can throw here. They end the run with error 609.
            onPairingError(609, e.toString());
        }
    }

    /**
     * True for the seven Care variants and the plain 820i type. Care One, the notification 820i
     * and all other types skip the pair-code confirmation.
     */
    private boolean needsPairCodeConfirm() {
        boolean result = false;
        switch (deviceType) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCareXe:
            case MelriDorCareXc:
            case MelriDorCareXu:
            case MelriDorCareXz:
            case GoWatch820i:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Set only by confirmPairCode for the 820i. It makes onPairingComplete send requestSetup
     * instead of the stored code.
     */
    private boolean pairConfirmPending;

    private boolean isBluetoothEnabled() {
        // Reads the static adapter set during construction.
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Sets up the bind type on the Application. BleConnectionHelper is initialised only if it has
     * no Application yet.
     */
    private void initWithApplication(Application application) {
        this.application = application;
        mContext = application.getApplicationContext();
        deviceType = AppState.DeviceType2.MelriDorCare2HR;

        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.application.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (BleConnectionHelper.application == null) {
            BleConnectionHelper.init(this.application);
        }
    }

    /**
     * Each connection singleton is initialised and started only while its context is null, so the
     * first manager's context stays in use and later managers reuse the running connection.
     * isActivityContext decides between setContext and setApplicationContext.
     */
    private void initDevice(boolean isActivityContext, Context context, AppState.DeviceType2 type) {
        mContext = context;
        deviceType = type;

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        switch (deviceType) {
            case MelriDorCare:
                if (CareConnection.info.getContext() == null) {
                    if (isActivityContext) CareConnection.info.setContext(mContext);
                    else CareConnection.info.setApplicationContext(mContext);
                    CareConnection.info.initialize();
                    CareConnection.info.start();
                }
                break;
            case MelriDorCareX:
                if (CareXConnection.info.getContext() == null) {
                    if (isActivityContext) CareXConnection.info.setContext(mContext);
                    else CareXConnection.info.setApplicationContext(mContext);
                    CareXConnection.info.initialize();
                    CareXConnection.info.start();
                }
                break;
            case MelriDorCareXHR:
                if (CareXHrConnection.info.getContext() == null) {
                    if (isActivityContext) CareXHrConnection.info.setContext(mContext);
                    else CareXHrConnection.info.setApplicationContext(mContext);
                    CareXHrConnection.info.initialize();
                    CareXHrConnection.info.start();
                }
                break;
            case MelriDorCareXe:
                if (CareXeDevice.info.getContext() == null) {
                    if (isActivityContext) CareXeDevice.info.setContext(mContext);
                    else CareXeDevice.info.setApplicationContext(mContext);
                    CareXeDevice.info.initialize();
                    CareXeDevice.info.start();
                }
                break;
            case MelriDorCareXc:
                if (CareXcConnection.info.getContext() == null) {
                    if (isActivityContext) CareXcConnection.info.setContext(mContext);
                    else CareXcConnection.info.setApplicationContext(mContext);
                    CareXcConnection.info.initialize();
                    CareXcConnection.info.start();
                }
                break;
            case MelriDorCareXu:
                if (CareXuDevice.info.getContext() == null) {
                    if (isActivityContext) CareXuDevice.info.setContext(mContext);
                    else CareXuDevice.info.setApplicationContext(mContext);
                    CareXuDevice.info.initialize();
                    CareXuDevice.info.start();
                }
                break;
            case MelriDorCareXz:
                if (CareXzDevice.info.getContext() == null) {
                    if (isActivityContext) CareXzDevice.info.setContext(mContext);
                    else CareXzDevice.info.setApplicationContext(mContext);
                    CareXzDevice.info.initialize();
                    CareXzDevice.info.start();
                }
                break;
            case MelriDorCareOne:
                if (CareOneConnection.info.getContext() == null) {
                    if (isActivityContext) CareOneConnection.info.setContext(mContext);
                    else CareOneConnection.info.setApplicationContext(mContext);
                    CareOneConnection.info.initialize();
                    CareOneConnection.info.start();
                }
                break;
            case GoWatch820i:
            case GoWatch820iSupportNotification:
                if (GoWatch820iDevice.info.getContext() == null) {
                    if (isActivityContext) GoWatch820iDevice.info.setContext(mContext);
                    else GoWatch820iDevice.info.setApplicationContext(mContext);
                    GoWatch820iDevice.info.initialize();
                    GoWatch820iDevice.info.start();
                }
                if (GoWatch820iNotifyDevice.info.getContext() == null) {
                    if (isActivityContext) GoWatch820iNotifyDevice.info.setContext(mContext);
                    else GoWatch820iNotifyDevice.info.setApplicationContext(mContext);
                    GoWatch820iNotifyDevice.info.initialize();
                    GoWatch820iNotifyDevice.info.start();
                }
                break;
            case MelriDorFit:
                if (FitDevice.info.getContext() == null) {
                    if (isActivityContext) FitDevice.info.setContext(mContext);
                    else FitDevice.info.setApplicationContext(mContext);
                    FitDevice.info.initialize();
                    FitDevice.info.start();
                }
                break;
            case MelriDorFitPlus:
                if (FitPlusDevice.info.getContext() == null) {
                    if (isActivityContext) FitPlusDevice.info.setContext(mContext);
                    else FitPlusDevice.info.setApplicationContext(mContext);
                    FitPlusDevice.info.initialize();
                    FitPlusDevice.info.start();
                }
                break;
            case GoWatchXPRO:
                if (GoWatchXProDevice.info.getContext() == null) {
                    if (isActivityContext) GoWatchXProDevice.info.setContext(mContext);
                    else GoWatchXProDevice.info.setApplicationContext(mContext);
                    GoWatchXProDevice.info.initialize();
                    GoWatchXProDevice.info.start();
                }
                break;
            case GoWatch110i:
                if (GoWatch110iDevice.info.getContext() == null) {
                    if (isActivityContext) GoWatch110iDevice.info.setContext(mContext);
                    else GoWatch110iDevice.info.setApplicationContext(mContext);
                    GoWatch110iDevice.info.initialize();
                    GoWatch110iDevice.info.start();
                }
                break;
            case GoWatch110iPlus:
                if (GoWatch110iPlusDevice.info.getContext() == null) {
                    if (isActivityContext) GoWatch110iPlusDevice.info.setContext(mContext);
                    else GoWatch110iPlusDevice.info.setApplicationContext(mContext);
                    GoWatch110iPlusDevice.info.initialize();
                    GoWatch110iPlusDevice.info.start();
                }
                break;
            case CareWatch:
                if (CareWatchConnection.info.getContext() == null) {
                    if (isActivityContext) CareWatchConnection.info.setContext(mContext);
                    else CareWatchConnection.info.setApplicationContext(mContext);
                    CareWatchConnection.info.initialize();
                    CareWatchConnection.info.start();
                }
                break;
            case GoWatch790:
                if (GoWatch790Device.info.getContext() == null) {
                    if (isActivityContext) GoWatch790Device.info.setContext(mContext);
                    else GoWatch790Device.info.setApplicationContext(mContext);
                    GoWatch790Device.info.initialize();
                    GoWatch790Device.info.start();
                }
                break;
            case GoWatchXPRO2:
                if (GoWatchXPro2Device.info.getContext() == null) {
                    if (isActivityContext) GoWatchXPro2Device.info.setContext(mContext);
                    else GoWatchXPro2Device.info.setApplicationContext(mContext);
                    GoWatchXPro2Device.info.initialize();
                    GoWatchXPro2Device.info.start();
                }
                break;
            case SpovanPilot:
                if (SpovanPilotDevice.info.getContext() == null) {
                    if (isActivityContext) SpovanPilotDevice.info.setContext(mContext);
                    else SpovanPilotDevice.info.setApplicationContext(mContext);
                    SpovanPilotDevice.info.initialize();
                    SpovanPilotDevice.info.start();
                }
                break;
            case MelriDorCare2HR:
                break;
            case MelriDorPulse:
                // The pulse type starts PulseDeviceManager's scan already at construction.
                // startNewPairing later restarts it.
                PulseDeviceManager.startScan(mContext);
                break;
            default:
                onPairingError(28, "device type" + ContractHelper.getDeviceTypeName(deviceType) + "not support");
                break;
        }
    }

    /**
     * Confirms the 4-digit pairing code shown on the device and continues pairing.
     * Only the Care devices and the GoWatch 820i need this step.
     *
     * @param enteredCode code entered by the user
     * @param newPairingCallback callback receiving the pairing result
     */
    public void confirmPairCode(String enteredCode, DeviceSetupCallbacks.PairingCallback newPairingCallback) {
        // Runs only for types that need a confirmation, and only with Bluetooth on. The entered
        // code must equal pairCode exactly. On a match, Care variants send the pair confirm and
        // start the battery step after one second, and the 820i requests pairing and syncs time
        // after one second. On a mismatch the link is dropped and the run ends with error 30.
        pairingCallback = newPairingCallback;

        if (needsPairCodeConfirm()) {
            if (isBluetoothEnabled()) {
                if (enteredCode.equals(pairCode)) {
                    switch (deviceType) {
                        case MelriDorCare:
                            if (CareConnection.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                // The one-second delay runs on a new Handler on the caller's
                                // thread, separate from commandHandler, so it cannot be cancelled
                                // through commandHandler.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                // A confirmation that arrives after the link has dropped ends the
                                // run with error 13.
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareX:
                            if (CareXConnection.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareXHR:
                            if (CareXHrConnection.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareXe:
                            if (CareXeDevice.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareXc:
                            if (CareXcConnection.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareXu:
                            if (CareXuDevice.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareXz:
                            if (CareXzDevice.info.isConnected()) {
                                CareCommands.sendPairConfirm(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;

                                        CareCommands.getBatteryInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case GoWatch820i:
                            if (GoWatch820iDevice.info.isConnected()) {
                                // Marks that the code was confirmed, so onPairingComplete later
                                // sends requestSetup to the watch.
                                pairConfirmPending = true;
                                WatchCommands.requestPairing(AppState.DeviceType2.GoWatch820i);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        watchCommand = WatchCommand.SyncTime;

                                        WatchCommands.syncDateTime(AppState.DeviceType2.GoWatch820i);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000);
                            } else {
                                onPairingError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorFit:
                        case MelriDorFitPlus:
                            break;
                        default:
                            Assert.fail(ContractHelper.getDeviceTypeName(deviceType) + " didn`t support confirm pairing code");
                            break;
                    }
                } else {
                    // A wrong code drops the link if it is still up. onPairingError below then
                    // reports error 30.
                    switch (deviceType) {
                        case MelriDorCare:
                            if (CareConnection.info.isConnected()) {
                                CareConnection.info.disconnect();
                            }
                            break;
                        case MelriDorCareX:
                            if (CareXConnection.info.isConnected()) {
                                CareXConnection.info.disconnect();
                            }
                            break;
                        case MelriDorCareXHR:
                            if (CareXHrConnection.info.isConnected()) {
                                CareXHrConnection.info.disconnect();
                            }
                            break;
                        case MelriDorCareXe:
                            if (CareXeDevice.info.isConnected()) {
                                CareXeDevice.info.disconnect();
                            }
                            break;
                        case MelriDorCareXc:
                            if (CareXcConnection.info.isConnected()) {
                                CareXcConnection.info.disconnect();
                            }
                            break;
                        case MelriDorCareXu:
                            if (CareXuDevice.info.isConnected()) {
                                CareXuDevice.info.disconnect();
                            }
                            break;
                        case MelriDorCareXz:
                            if (CareXzDevice.info.isConnected()) {
                                CareXzDevice.info.disconnect();
                            }
                            break;
                        case GoWatch820i:
                            if (GoWatch820iDevice.info.isConnected()) {
                                GoWatch820iDevice.info.disconnect();
                            }
                            break;
                        default:
                            Assert.fail(ContractHelper.getDeviceTypeName(deviceType) + " didn't support confirm pairing code");
                            break;
                    }
                    onPairingError(30, null);
                }
            } else {
                onPairingError(11, "SYSTEM_BLUETOOTH_IS_DISABLE");
            }
        } else {
            // Types that need no confirmation get error 609, with the type name in the message.
            onPairingError(609, String.format("Confirm pairing code at %s is no need",
                    ContractHelper.getDeviceTypeName(deviceType)));
        }
    }

    /**
     * Sets the pin confirmed by the user on the bluetooth device being bonded.
     *
     * @param pin pin entered by the user
     */
    public void setPin(String pin) {
        // Converts the PIN with convertPinToBytes and applies it to pendingDevice with setPin,
        // both by reflection. Call it only after createBond has set pendingDevice, typically in
        // answer to onPairingRequest. On failure it reports 609 directly, without dropping the
        // link or removing the bond receiver.
        try {
            Class<?> btClass = Class.forName(BluetoothDevice.class.getCanonicalName());
            Method convertPinMethod = btClass.getMethod("convertPinToBytes", String.class);
            byte[] pinByte = (byte[]) convertPinMethod.invoke(pendingDevice, pin);
            Method setPinMethod = btClass.getMethod("setPin", byte[].class);
            setPinMethod.invoke(pendingDevice, new Object[] { pinByte });
        } catch(Exception e) {
            unregisterReceivers();
            pairingCallback.onError(609, e.toString());
        }
    }
}
