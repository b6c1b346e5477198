/*
 * Holds the connection profile for the GoWatch110iPlus device type as a single static
 * FirmwareTask, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareTask;
import com.melridor.contract.AppState;

public class GoWatch110iPlusDevice {
    /**
     * The layout matches GoWatch110iDevice, and names such as ACTION_DISCONNECT_110I are prefixes
     * of these _110I_PLUS action names, so receivers must match whole strings.
     */
    public static FirmwareTask info = new FirmwareTask(
            AppState.DeviceType2.GoWatch110iPlus,
            "GoWatch110iPlus",
            "00001B81-2d2e-4546-494c-52554f594f47",
            "1B78",
            "1B81",
            "1B82",
            "ACTION_DISCONNECT_110I_PLUS",
            "ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS",
            "ACTION_DATA_AVAILABLE_110I_PLUS",
            "ACTION_BATTERY_DATA_110I_PLUS",
            "ACTION_DATA_WRITE_110I_PLUS",
            "ACTION_GET_RSSI_110I_PLUS",
            772,
            "goWatch110iPlus"
    );
}
