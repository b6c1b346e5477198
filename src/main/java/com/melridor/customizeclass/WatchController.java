package com.melridor.customizeclass;

import android.app.Activity;

import com.melridor.contract.AppState.DeviceType2;

/**
 * The watch that the feature pages introduce. The watch pages set nothing, so DeviceSetupTask only
 * brings the watch's clock up to date when it is connected.
 */
public class WatchController {

    private final DeviceType2 deviceType;

    public WatchController(Activity activity, DeviceType2 deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType2 getDeviceType() {
        return deviceType;
    }
}
