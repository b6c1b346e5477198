package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.contract.AppState;

/**
 * Built once when the class loads and shared by every reader. Same layout as CareXeDevice: the
 * full UUID is the notify characteristic, then the service, notify and write short ids.
 */
public class CareXHrConnection {
    public static FindPhoneConnection info = new FindPhoneConnection(
            AppState.DeviceType2.MelriDorCareXHR,
            "MelriDor_CAREXPlusHR",
            "00002279-2d2e-4546-494c-52554f594f47",
            "2278",
            "2279",
            "2280",
            "ACTION_DISCONNECT_CARE_X_HR",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR",
            "ACTION_DATA_AVAILABLE_CARE_X_HR",
            "ACTION_BATTERY_DATA_CARE_X_HR",
            "ACTION_DATA_WRITE_CARE_X_HR",
            "ACTION_GET_RSSI_CARE_X_HR",
            514,
            "Care X HR"
    );
}
