package com.melridor.bluetooth.ble.connection.profile;

import com.melridor.bluetooth.ble.connection.device.DeviceStatusConnection;
import com.melridor.contract.AppState;

/**
 * Built once when the class loads and shared by every reader. Same layout as GoWatch790Device:
 * the primary (write, indicated) and two notified characteristics as full UUIDs, then the service
 * and the three short ids.
 */
public class CareOneConnection {
    public static DeviceStatusConnection info = new DeviceStatusConnection(
            AppState.DeviceType2.MelriDorCareOne,
            "MelriDor_CAREONE",
            "00003a02-2d2e-4546-494c-52554f594f47",
            "00003a03-2d2e-4546-494c-52554f594f47",
            "00003a04-2d2e-4546-494c-52554f594f47",
            "00003a01-2d2e-4546-494c-52554f594f47",
            "3a02",
            "3a03",
            "3a04",
            "ACTION_DISCONNECT_CARE_ONE",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE",
            "ACTION_DATA_AVAILABLE_CARE_ONE",
            "ACTION_BATTERY_DATA_CARE_ONE",
            "ACTION_DATA_WRITE_CARE_ONE",
            "ACTION_GET_RSSI_CARE_ONE",
            515,
            "Care One"
    );
}
