/*
 * Holds the connection profile for the GoWatch790 device type as a single static
 * FirmwareVersionConnection, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareVersionConnection;
import com.melridor.contract.AppState;

public class GoWatch790Device {
    /**
     * This layout differs from the FirmwareTask profiles: four full UUID strings come first, then
     * three short hex strings, then the six _790 action strings, the number and the label.
     */
    public static FirmwareVersionConnection info = new FirmwareVersionConnection(
            AppState.DeviceType2.GoWatch790,
            "GoWatch790",
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400004-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "0002",
            "0003",
            "0004",
            "ACTION_DISCONNECT_790",
            "ACTION_DISCOVER_SERVICE_FAILED_790",
            "ACTION_DATA_AVAILABLE_790",
            "ACTION_BATTERY_DATA_790",
            "ACTION_DATA_WRITE_790",
            "ACTION_GET_RSSI_790",
            774,
            "goWatch790"
    );
}
