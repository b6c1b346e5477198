/*
 * Holds one shared FindPhoneConnection, built once when the class is initialized, configured for
 * the MelriDorCare device type with fixed UUID and key strings, action names ending in _CARE, the
 * number 512 and the tag "Care".
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.contract.AppState.DeviceType2;

public class CareConnection {


    public static FindPhoneConnection info = new FindPhoneConnection(
            DeviceType2.MelriDorCare,
            "MelriDor_CARE",
            "00001579-2d2e-4546-494c-52554f594f47",
            "1578",
            "1579",
            "1580",
            "ACTION_DISCONNECT_CARE",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE",
            "ACTION_DATA_AVAILABLE_CARE",
            "ACTION_BATTERY_DATA_CARE",
            "ACTION_DATA_WRITE_CARE",
            "ACTION_GET_RSSI_CARE",
            512,
            "Care");
}
