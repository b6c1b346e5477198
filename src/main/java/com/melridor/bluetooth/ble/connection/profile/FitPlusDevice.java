/*
 * Holds the connection profile for the MelriDorFitPlus device type as a single static FitDataTask,
 * which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FitDataTask;
import com.melridor.contract.AppState;

public class FitPlusDevice {
    /**
     * This uses the same layout as FitDevice, and each _FIT action name here is a prefix of the
     * matching _FIT_PLUS name, so receivers must compare whole strings to tell the two apart.
     */
    public static FitDataTask info = new FitDataTask(
            AppState.DeviceType2.MelriDorFitPlus,
            "MelriDor_FitPlus",
            "0000fff4-0000-1000-8000-00805f9b34fb",
            "fff0",
            "fff4",
            "ACTION_DISCONNECT_FIT_PLUS",
            "ACTION_DISCOVER_SERVICE_FAILED_FIT_PLUS",
            "ACTION_DATA_AVAILABLE_FIT_PLUS",
            "ACTION_BATTERY_DATA_FIT_PLUS",
            "ACTION_DATA_WRITE_FIT_PLUS",
            "ACTION_GET_RSSI_FIT_PLUS",
            257,
            "Fit Plus"
    );
}
