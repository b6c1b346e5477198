package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.contract.AppState;

/**
 * Built once when the class loads and shared by every reader. Same layout as CareXeDevice: the
 * full UUID is the notify characteristic, then the service, notify and write short ids.
 */
public class CareXcConnection {
    public static FindPhoneConnection info = new FindPhoneConnection(
            AppState.DeviceType2.MelriDorCareXc,
            "MelriDor_CAREXc",
            "00002679-2d2e-4546-494c-52554f594f47",
            "2678",
            "2679",
            "2680",
            "ACTION_DISCONNECT_CARE_Xc",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_Xc",
            "ACTION_DATA_AVAILABLE_CARE_Xc",
            "ACTION_BATTERY_DATA_CARE_Xc",
            "ACTION_DATA_WRITE_CARE_Xc",
            "ACTION_GET_RSSI_CARE_Xc",
            518,
            "Care Xc"
    );
}
