package com.melridor.bluetooth.ble.connection.core;

import com.melridor.contract.AppState.DeviceType2;

/**
 * gatt.BaseConnection2 with its two full UUIDs visible to subclasses: indicationUuid (the
 * primary/write characteristic) and responseUuid (the read characteristic). What the device sends
 * on the read characteristic goes out on the battery action (the watch's answers to version and
 * serial requests are read there).
 */
public class BaseConnection2 extends com.melridor.bluetooth.ble.connection.gatt.BaseConnection2 {

    protected String indicationUuid;
    protected String responseUuid;

    public BaseConnection2(DeviceType2 device, String name,
                           String primary,
                           String secondary,
                           String service,
                           String primaryKey,
                           String readKey,
                           String disconnect,
                           String discoverGattFailed,
                           String dataAvailable,
                           String battery,
                           String dataWrite,
                           String readRSSI,
                           int cmd,
                           String tag) {
        super(device, name, primary, secondary, service, primaryKey, readKey, disconnect, discoverGattFailed,
                dataAvailable, battery, dataWrite, readRSSI, cmd, tag);
        indicationUuid = lower(primary);
        responseUuid = lower(secondary);
        batteryUuid = responseUuid;
    }
}
