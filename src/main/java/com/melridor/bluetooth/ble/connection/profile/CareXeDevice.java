/*
 * Holds the connection profile for the MelriDorCareXe device type as a single static
 * FindPhoneConnection, which is created when the class is first initialized.
 */
package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.contract.AppState;

public class CareXeDevice {
    /**
     * All six action strings end in _CARE_Xe, which keeps them apart from the Care Xu and Care Xz
     * profiles built with the same argument layout.
     */
    public static FindPhoneConnection info = new FindPhoneConnection(
            AppState.DeviceType2.MelriDorCareXe,
            "MelriDor_CAREXe",
            "00002579-2d2e-4546-494c-52554f594f47",
            "2578",
            "2579",
            "2580",
            "ACTION_DISCONNECT_CARE_Xe",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_Xe",
            "ACTION_DATA_AVAILABLE_CARE_Xe",
            "ACTION_BATTERY_DATA_CARE_Xe",
            "ACTION_DATA_WRITE_CARE_Xe",
            "ACTION_GET_RSSI_CARE_Xe",
            517,
            "Care Xe"
    );
}
