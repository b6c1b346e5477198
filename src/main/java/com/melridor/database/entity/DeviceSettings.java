package com.melridor.database.entity;

/**
 * The stored settings of one device, as JSON text (e.g. "findMyCare": {"vibrationOnOff",
 * "vibrationSecond", "vibrationRepeat"}).
 */
public class DeviceSettings {

    private final String deviceName;
    private final String settingsJson;

    public DeviceSettings(String deviceName, String settingsJson) {
        this.deviceName = deviceName;
        this.settingsJson = settingsJson;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSettingsJson() {
        return settingsJson;
    }
}
