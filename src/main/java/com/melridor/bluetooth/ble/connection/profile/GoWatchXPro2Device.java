/*
 * Holds the connection profile for the GoWatchXPRO2 device type as a single static TimeSyncTask,
 * which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.TimeSyncTask;
import com.melridor.contract.AppState;

public class GoWatchXPro2Device {
    /**
     * This profile takes three full UUID strings and two short hex strings before its _XPRO2
     * action strings. Those names are not prefixes of the X Pro profile's _X_PRO names, nor the
     * reverse.
     */
    public static TimeSyncTask info = new TimeSyncTask(
            AppState.DeviceType2.GoWatchXPRO2,
            "GoWatchXPRO2",
            "00002bb1-0000-1000-8000-00805f9b34fb",
            "00002bb0-0000-1000-8000-00805f9b34fb",
            "000018b0-0000-1000-8000-00805f9b34fb",
            "2bb1",
            "2bb0",
            "ACTION_DISCONNECT_XPRO2",
            "ACTION_DISCOVER_SERVICE_FAILED_XPRO2",
            "ACTION_DATA_AVAILABLE_XPRO2",
            "ACTION_BATTERY_DATA_XPRO2",
            "ACTION_DATA_WRITE_XPRO2",
            "ACTION_GET_RSSI_XPRO2",
            776,
            "goWatchXPRO2"
    );
}
