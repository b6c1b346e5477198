/*
 * Holds one shared FirmwareTask, built once when the class is initialized, configured for the
 * CareWatch device type with fixed UUID and key strings, action names ending in _CARE_WATCH, the
 * number 773 and the tag "careWatch".
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FirmwareTask;
import com.melridor.contract.AppState.DeviceType2;

public class CareWatchConnection {


    public static FirmwareTask info = new FirmwareTask(
            DeviceType2.CareWatch,
            "CareWatch",
            "00001C81-2d2e-4546-494c-52554f594f47",
            "1C78",
            "1C81",
            "1C82",
            "ACTION_DISCONNECT_CARE_WATCH",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH",
            "ACTION_DATA_AVAILABLE_CARE_WATCH",
            "ACTION_BATTERY_DATA_CARE_WATCH",
            "ACTION_DATA_WRITE_CARE_WATCH",
            "ACTION_GET_RSSI_CARE_WATCH",
            773,
            "careWatch");
}
