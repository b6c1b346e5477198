/*
 * Holds one device's identity, battery, pairing and sync data and converts it to and from a JSON
 * object. The free-form details live in deviceJson as text. toJson embeds them as a nested object
 * when the text parses and as a plain string otherwise, and fromJson turns either form back into
 * text. lastSyncTime travels as formatted text and updatedAt as epoch milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A paired device, stored under its device name (e.g. "MelriDor_CAREXe", "GoWatch820i").
 * deviceJson holds detailsVersion, pairCode, pairTime, serialNumber, supportNotification and
 * firmwareVersion.
 */
public class DeviceInfo {

    /**
     * toJson and fromJson share this pattern. It has no milliseconds or zone, so a round trip cuts
     * lastSyncTime to whole seconds, read in the default time zone.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private String deviceName = "";
    private String macAddress = "";
    /**
     * Starts as the text of an empty JSON object, so an unset value still embeds as an object in
     * toJson.
     */
    private String deviceJson = "{}";
    private String batteryLevel = "";
    private String pairedTime = "";
    private String uuid = "";
    private String productLine = "";
    /**
     * Both dates default to construction time, and fromJson keeps that time when their keys are
     * missing or unreadable.
     */
    private Date lastSyncTime = new Date();
    private Date updatedAt = new Date();
    private boolean uploaded = false;

    // The device keys match the cloud's device entries (productLine, uuid, macAddress, details,
    // lastSyncTime).
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceName", deviceName);
            json.put("macAddress", macAddress);
            // details goes as an object, or as the stored text when that is not JSON
            Object details;
            // Malformed text fails the parse and is sent as a string, so the key is not dropped
            // and the whole object is not aborted.
            try {
                details = new JSONObject(deviceJson);
            } catch (JSONException e) {
                details = deviceJson;
            }
            json.put("details", details);
            json.put("batteryLevel", batteryLevel);
            json.put("pairedTime", pairedTime);
            json.put("uuid", uuid);
            json.put("productLine", productLine);
            // Formatted with Locale.US so the digits follow one fixed locale whatever the device
            // language; a new formatter is made on each call.
            json.put("lastSyncTime", new SimpleDateFormat(DATE_TIME, Locale.US).format(lastSyncTime));
            json.put("updatedAt", updatedAt.getTime());
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static DeviceInfo fromJson(JSONObject json) {
        DeviceInfo device = new DeviceInfo();
        device.deviceName = json.optString("deviceName");
        device.macAddress = json.optString("macAddress");
        // details comes as an object, or as its JSON text
        Object details = json.opt("details");
        // A nested object becomes its JSON text and a string is kept as it is; only an absent key
        // falls back to "{}".
        device.deviceJson = details == null ? "{}" : details.toString();
        device.batteryLevel = json.optString("batteryLevel");
        device.pairedTime = json.optString("pairedTime");
        device.uuid = json.optString("uuid");
        device.productLine = json.optString("productLine");
        try {
            // An absent or differently formatted value makes parse throw, and the catch leaves the
            // construction-time default in place.
            device.lastSyncTime = new SimpleDateFormat(DATE_TIME, Locale.US).parse(json.optString("lastSyncTime"));
        } catch (ParseException e) {
            // Keeps the default.
        }
        // The current default is passed as the fallback, so a missing "updatedAt" keeps
        // construction time instead of the epoch.
        device.updatedAt = new Date(json.optLong("updatedAt", device.updatedAt.getTime()));
        device.uploaded = json.optBoolean("uploaded");
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceJson() {
        return deviceJson;
    }

    public void setDeviceJson(String deviceJson) {
        this.deviceJson = deviceJson;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getPairedTime() {
        return pairedTime;
    }

    public void setPairedTime(String pairedTime) {
        this.pairedTime = pairedTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
