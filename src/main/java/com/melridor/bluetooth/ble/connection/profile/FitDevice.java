/*
 * Holds the connection profile for the MelriDorFit device type as a single static FitDataTask,
 * which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FitDataTask;
import com.melridor.contract.AppState;

public class FitDevice {
    /**
     * Unlike the Care profiles, this one takes one UUID string and only two short hex strings
     * before its six _FIT action strings.
     */
    public static FitDataTask info = new FitDataTask(
            AppState.DeviceType2.MelriDorFit,
            "MelriDor_Fit",
            "00002a06-0000-1000-8000-00805f9b34fb",
            "1802",
            "2a06",
            "ACTION_DISCONNECT_FIT",
            "ACTION_DISCOVER_SERVICE_FAILED_FIT",
            "ACTION_DATA_AVAILABLE_FIT",
            "ACTION_BATTERY_DATA_FIT",
            "ACTION_DATA_WRITE_FIT",
            "ACTION_GET_RSSI_FIT",
            256,
            "Fit"
    );
}
