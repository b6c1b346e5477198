/*
 * Holds the connection profile for the MelriDorCareXu device type as a single static
 * FindPhoneConnection, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.contract.AppState;

public class CareXuDevice {
    /**
     * All six action strings end in _CARE_Xu, which keeps them apart from the Care Xe and Care Xz
     * profiles built with the same argument layout.
     */
    public static FindPhoneConnection info = new FindPhoneConnection(
            AppState.DeviceType2.MelriDorCareXu,
            "MelriDor_CAREXu",
            "00002779-2d2e-4546-494c-52554f594f47",
            "2778",
            "2779",
            "2780",
            "ACTION_DISCONNECT_CARE_Xu",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_Xu",
            "ACTION_DATA_AVAILABLE_CARE_Xu",
            "ACTION_BATTERY_DATA_CARE_Xu",
            "ACTION_DATA_WRITE_CARE_Xu",
            "ACTION_GET_RSSI_CARE_Xu",
            519,
            "Care Xu"
    );
}
