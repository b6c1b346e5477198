/*
 * Holds what one paired-device row shows: name, firmware, serial, battery, connection state, and
 * the protocol and notification flags, all fixed at construction. Only the offered firmware
 * version and its change log can be set later, and both start as empty strings.
 */
package com.melridor.ui.model;

/**
 * One row of the paired device list. battery: 0 hides it, -1 means charging, 1 to 100 is the
 * level in percent.
 */
public class DeviceInfo {

    private final String deviceName;
    private final String firmwareVersion;
    private final String serialNumber;
    private final int battery;
    private final boolean connected;
    private final boolean newProtocol;
    private final boolean supportNotification;
    /**
     * These start as empty strings, not null, but the setters store any value, null included.
     */
    private String newFirmwareVersion = "";
    private String changeLog = "";

    public DeviceInfo(String deviceName, String firmwareVersion, String serialNumber, int battery,
                      boolean connected, boolean newProtocol, boolean supportNotification) {
        // deviceName is stored as given, null included.
        this.deviceName = deviceName;
        // The list compares and measures these, so they are never null.
        this.firmwareVersion = firmwareVersion == null ? "" : firmwareVersion;
        this.serialNumber = serialNumber == null ? "" : serialNumber;
        this.battery = battery;
        this.connected = connected;
        this.newProtocol = newProtocol;
        this.supportNotification = supportNotification;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isNewProtocol() {
        return newProtocol;
    }

    public boolean isSupportNotification() {
        return supportNotification;
    }

    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    public void setNewFirmwareVersion(String newFirmwareVersion) {
        this.newFirmwareVersion = newFirmwareVersion;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }
}
