/*
 * Extends GattConnectionBase for a device that uses one characteristic. After service discovery,
 * locateCharacteristics picks that characteristic. The base then writes the CCCDs, and
 * onNotificationsEnabled marks the device ready. Writes and the start-up read go through
 * dataCharacteristic, which reset() and every new discovery clear.
 */
package com.melridor.bluetooth.ble.connection.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.contract.AppState.DeviceType2;

import java.util.List;

/**
 * Connection over a single characteristic (charKey in the service serviceKey) that carries the
 * data both ways. Ready once its notification is enabled.
 */
public class StreamConnection extends GattConnectionBase {

    /** Full UUID of the data characteristic. */
    protected final String writeUuid;
    /**
     * Both keys are lower-cased fragments matched with contains(). A null key becomes "" through
     * lower(), and "" matches every UUID.
     */
    private final String serviceKey;
    private final String charKey;
    /**
     * Null until a discovery finds a match. While it is null, writes and reads are skipped without
     * a report.
     */
    private BluetoothGattCharacteristic dataCharacteristic = null;

    public StreamConnection(DeviceType2 device, String name,
                            String fullUuid,
                            String serviceKey,
                            String charKey,
                            String disconnectAction,
                            String discoverFailedAction,
                            String dataAvailableAction,
                            String batteryAction,
                            String dataWriteAction,
                            String rssiAction,
                            int code,
                            String tag) {
        super(device, name, disconnectAction, discoverFailedAction, dataAvailableAction, batteryAction,
                dataWriteAction, rssiAction, code, tag);
        this.writeUuid = lower(fullUuid);
        this.serviceKey = lower(serviceKey);
        this.charKey = lower(charKey);
    }

    /** Writes when connected; otherwise only the disconnect action goes out. */
    public void write(byte[] value) {
        // Fails when the isConnected field is false. This class never sets that field, so until
        // other code sets it, every call only sends the disconnect action with no data.
        if (isConnected())
            writePacket(value);
        else
            notifyAction(disconnectAction, null);
    }

    /** Raw write to the data characteristic. */
    public void writePacket(byte[] value) {
        writeBytes(value);
    }

    /** FitPlus start-up: reads the current value; it comes back as data. */
    protected void startFitPlusSession() {
        // The value comes back through the base's onCharacteristicRead. It is published on the
        // data action, or on the battery action when its UUID equals batteryUuid.
        if (mBluetoothGatt != null && dataCharacteristic != null) {
            mBluetoothGatt.readCharacteristic(dataCharacteristic);
        }
    }

    @Override
    public void reset() {
        super.reset();
        dataCharacteristic = null;
    }

    @Override
    protected void writeBytes(byte[] data) {
        // When setValue returns false, the bytes are dropped and nothing is logged.
        if (mBluetoothGatt != null && dataCharacteristic != null && dataCharacteristic.setValue(data)) {
            boolean ok = mBluetoothGatt.writeCharacteristic(dataCharacteristic);
            log("write " + data.length + " bytes: " + ok);
        }
    }

    @Override
    protected void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        // Cleared first so that a failed lookup cannot reuse the handle from an earlier link.
        dataCharacteristic = null;
        if (locateCharacteristics(gatt.getServices())) {
            // The base enables every notifiable characteristic on the device, not only this one.
            enableNotifications();
        } else {
            handleDiscoveryFailed();
        }
    }

    @Override
    protected void onNotificationsEnabled() {
        // Unlike BaseConnection, sets neither isConnected nor connectionState.
        readyTime = System.currentTimeMillis();
        onDeviceReady();
    }

    @Override
    protected boolean locateCharacteristics(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService service : gattServices) {
            if (lower(service.getUuid().toString()).contains(serviceKey)) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    // The loop does not break, so when several characteristics match, the last one
                    // found wins.
                    if (lower(ch.getUuid().toString()).contains(charKey)) {
                        dataCharacteristic = ch;
                    }
                }
            }
        }
        return allCharacteristicsFound();
    }

    @Override
    protected boolean allCharacteristicsFound() {
        return dataCharacteristic != null;
    }
}
