/*
 * Holds the connection profile for the GoWatch820i device type as a single static
 * FirmwareConnection, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareConnection;
import com.melridor.contract.AppState;

public class GoWatch820iDevice {
    /**
     * The action names mix case (820i for data-available and battery, 820I for the others), and
     * GoWatch820iNotifyDevice passes the same name string, so that string alone cannot tell the
     * two profiles apart.
     */
    public static FirmwareConnection info = new FirmwareConnection(
            AppState.DeviceType2.GoWatch820i,
            "GoWatch820i",
            "00001781-2d2e-4546-494c-52554f594f47",
            "1778",
            "1781",
            "1782",
            "ACTION_DISCONNECT_820I",
            "ACTION_DISCOVER_SERVICE_FAILED_820I",
            "ACTION_DATA_AVAILABLE_820i",
            "ACTION_BATTERY_DATA_820i",
            "ACTION_DATA_WRITE_820I",
            "ACTION_GET_RSSI_820I",
            768,
            "goWatch820i"
    );
}
