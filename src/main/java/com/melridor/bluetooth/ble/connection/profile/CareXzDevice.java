/*
 * Holds the connection profile for the MelriDorCareXz device type as a single static
 * FindPhoneConnection, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.contract.AppState;

public class CareXzDevice {
    /**
     * All six action strings end in _CARE_Xz, which keeps them apart from the Care Xe and Care Xu
     * profiles built with the same argument layout.
     */
    public static FindPhoneConnection info = new FindPhoneConnection(
            AppState.DeviceType2.MelriDorCareXz,
            "MelriDor_CAREXz",
            "00002879-2d2e-4546-494c-52554f594f47",
            "2878",
            "2879",
            "2880",
            "ACTION_DISCONNECT_CARE_Xz",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_Xz",
            "ACTION_DATA_AVAILABLE_CARE_Xz",
            "ACTION_BATTERY_DATA_CARE_Xz",
            "ACTION_DATA_WRITE_CARE_Xz",
            "ACTION_GET_RSSI_CARE_Xz",
            520,
            "Care Xz"
    );
}
