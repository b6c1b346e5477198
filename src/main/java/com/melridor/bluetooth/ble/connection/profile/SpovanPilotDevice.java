/*
 * Holds the connection profile for the SpovanPilot device type as a single static FirmwareTask,
 * which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareTask;
import com.melridor.contract.AppState;

public class SpovanPilotDevice {
    /**
     * Its hex strings are uppercase, and string comparison in Java is case-sensitive. Compared as
     * plain strings, they would not equal a lowercase spelling of the same hex.
     */
    public static FirmwareTask info = new FirmwareTask(
            AppState.DeviceType2.SpovanPilot,
            "SpovanPilot",
            "0000FF81-2d2e-4546-494c-52554f594f47",
            "FF78",
            "FF81",
            "FF82",
            "ACTION_DISCONNECT_SPOVAN_PILOT",
            "ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT",
            "ACTION_DATA_AVAILABLE_SPOVAN_PILOT",
            "ACTION_BATTERY_DATA_SPOVAN_PILOT",
            "ACTION_DATA_WRITE_SPOVAN_PILOT",
            "ACTION_GET_RSSI_SPOVAN_PILOT",
            775,
            "spovanPilot"
    );
}
