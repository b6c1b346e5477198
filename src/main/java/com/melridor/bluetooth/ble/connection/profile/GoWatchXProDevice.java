/*
 * Holds the connection profile for the GoWatchXPRO device type as a single static FirmwareTask,
 * which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareTask;
import com.melridor.contract.AppState;

public class GoWatchXProDevice {
    /**
     * It uses the same layout as the other FirmwareTask profiles: one UUID, three short hex
     * strings, six _X_PRO action strings, the number 770 and the label.
     */
    public static FirmwareTask info = new FirmwareTask(
            AppState.DeviceType2.GoWatchXPRO,
            "GoWatchXPRO",
            "00001881-2d2e-4546-494c-52554f594f47",
            "1878",
            "1881",
            "1882",
            "ACTION_DISCONNECT_X_PRO",
            "ACTION_DISCOVER_SERVICE_FAILED_X_PRO",
            "ACTION_DATA_AVAILABLE_X_PRO",
            "ACTION_BATTERY_DATA_X_PRO",
            "ACTION_DATA_WRITE_X_PRO",
            "ACTION_GET_RSSI_X_PRO",
            770,
            "goWatchXPRO"
    );
}
