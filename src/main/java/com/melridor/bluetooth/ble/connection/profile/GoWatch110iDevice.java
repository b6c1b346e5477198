/*
 * Holds the connection profile for the GoWatch110i device type as a single static FirmwareTask,
 * which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareTask;
import com.melridor.contract.AppState;

public class GoWatch110iDevice {
    /**
     * The action names mix case: the data-available and battery ones end in lowercase 110i and the
     * others in 110I, so receivers must use each spelling exactly.
     */
    public static FirmwareTask info = new FirmwareTask(
            AppState.DeviceType2.GoWatch110i,
            "GoWatch110i",
            "00001981-2d2e-4546-494c-52554f594f47",
            "1978",
            "1981",
            "1982",
            "ACTION_DISCONNECT_110I",
            "ACTION_DISCOVER_SERVICE_FAILED_110I",
            "ACTION_DATA_AVAILABLE_110i",
            "ACTION_BATTERY_DATA_110i",
            "ACTION_DATA_WRITE_110I",
            "ACTION_GET_RSSI_110I",
            771,
            "goWatch110i"
    );
}
