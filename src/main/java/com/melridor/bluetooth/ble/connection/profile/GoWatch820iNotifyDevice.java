/*
 * Holds the connection profile for the GoWatch820iSupportNotification device type as a single
 * static FirmwareTask, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareTask;
import com.melridor.contract.AppState;

public class GoWatch820iNotifyDevice {
    /**
     * The name argument equals GoWatch820iDevice's, so only the device type, UUID strings, number,
     * label and the _SUPPORT_NOTIFICATION suffix separate the two profiles. The other profile's
     * action names are prefixes of these, so matching must be exact.
     */
    public static FirmwareTask info = new FirmwareTask(
            AppState.DeviceType2.GoWatch820iSupportNotification,
            "GoWatch820i",
            "00001791-2d2e-4546-494c-52554f594f47",
            "1790",
            "1791",
            "1792",
            "ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION",
            "ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION",
            "ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION",
            "ACTION_BATTERY_DATA_820i_SUPPORT_NOTIFICATION",
            "ACTION_DATA_WRITE_820I_SUPPORT_NOTIFICATION",
            "ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION",
            769,
            "goWatch820i."
    );
}
