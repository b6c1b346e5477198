/*
 * Holds one selectable device model as five values fixed at construction.
 */
package com.melridor.ui.model;

/**
 * One entry of the device selection list.
 */
public class DeviceItem {

    private final String deviceName;
    private final String deviceType;
    private final String deviceRemark;
    private final int deviceImage;
    private final String deviceId;

    /**
     * Stores every argument as given with no null check, so the getters can return null. This
     * differs from ui.model.DeviceInfo, which turns null strings into empty ones.
     */
    public DeviceItem(String deviceName, String deviceType, String deviceRemark, int deviceImage, String deviceId) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceRemark = deviceRemark;
        this.deviceImage = deviceImage;
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceRemark() {
        return deviceRemark;
    }

    public int getDeviceImage() {
        return deviceImage;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
