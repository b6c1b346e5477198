/*
 * Reads a device's firmware version during a short handshake over SimpleConnection. On ready it
 * reports Connected, raises isHandshaking and asks for the handshake through GoWatch790Commands. A
 * 0x0E reply with subtype 0x01 then carries the version text, which goes into the single stored
 * record for DEVICE_NAME, while 0x13 is answered with flag-on. The handshake ends on a short
 * reply, a bad length or once the version is handled, but a 0x0E reply longer than three bytes
 * with another subtype leaves it open.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.ble.connection.gatt.SimpleConnection;
import com.melridor.bluetooth.command.GoWatch790Commands;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.account.DeviceInfo;

import org.json.JSONObject;

public class FirmwareVersionConnection extends SimpleConnection {

    public FirmwareVersionConnection(AppState.DeviceType2 deviceType, String name, String indicationUuid, String notificationUuidA,
                                     String notificationUuidB, String serviceUuid, String primaryKey, String secondaryKey,
                                     String tertiaryKey, String disconnectAction, String discoverFailedAction,
                                     String dataAvailableAction, String batteryAction,
                                     String dataWriteAction, String rssiAction, int code, String tag) {
        super(deviceType, name, indicationUuid, notificationUuidA, notificationUuidB, serviceUuid, primaryKey, secondaryKey,
                tertiaryKey, disconnectAction, discoverFailedAction, dataAvailableAction,
                batteryAction, dataWriteAction, rssiAction, code, tag);
    }

    @Override
    protected void onDeviceReady() {
        isConnected = true;
        connectionState = ConnectionState.Connected;
        notifyStateChanged();
        isHandshaking = true;
        GoWatch790Commands.startHandshake(deviceType);
    }

    /**
     * Left empty, so a change in connection mode never triggers a reconnect here.
     */
    @Override
    protected void handleConnectionMode() {

    }

    @Override
    protected void onCharacteristicData(String uuid, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicData(uuid, characteristic);

        // characteristic 資料
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] value = characteristic.getValue();

            switch (value[0]) {

                case 0x0E:  // 回傳版本號碼
                    if (isHandshaking) {
                        // A reply of three bytes or fewer ends the handshake without reading a
                        // version.
                        if (value.length>3) {
                            switch (value[1]) {
                                case 0x01:
                                    // value[2] is the text length L and the text sits at
                                    // value[3..2+L]; for {0x0E, 1, 4, '2', '.', '0', '1'}, L = 4
                                    // fits the 7 bytes and gives "2.01", while an L that doesn't
                                    // fit ends the handshake.
                                    if (value[2] < 0 || value[2] > value.length - 3) {
                                        isHandshaking = false;
                                        break;
                                    }
                                    byte[] versionBytes = new byte[value[2]];
                                    for (int i = 0; i < versionBytes.length; i++) {
                                        versionBytes[i] = value[2 + 1 + i];
                                    }
                                    try {
                                        String versionStr = new String(versionBytes, "UTF-8");
                                        DeviceInfo deviceInfo = null;
                                        // Keeps the first stored record with DEVICE_NAME and
                                        // deletes every later one with that name, so only one
                                        // record takes the version.
                                        for (DeviceInfo storedDevice : ContractHelper.getInstance(getContext()).getDevices()) {
                                            if (storedDevice.getDeviceName().equals(DEVICE_NAME)) {
                                                if (deviceInfo != null) {
                                                    ContractHelper.getInstance(getContext()).deleteDevice(storedDevice.getMacAddress());
                                                } else {
                                                    deviceInfo = storedDevice;
                                                }
                                            }
                                        }
                                        if (deviceInfo != null) {
                                            JSONObject deviceJson = new JSONObject(deviceInfo.getDeviceJson());
                                            deviceJson.put("firmwareVersion", versionStr);
                                            deviceInfo.setDeviceJson(deviceJson.toString());

                                            ContractHelper.getInstance(getContext()).updateDevice(deviceInfo, deviceInfo.getMacAddress());
                                        }
                                    } catch (Exception ex) {
                                    } finally {
                                        // In finally, so the handshake ends even when decoding or
                                        // the record update throws; those exceptions are
                                        // swallowed.
                                        isHandshaking = false;
                                    }
                                    break;
                            }
                        } else {
                            isHandshaking = false;
                        }
                    }
                    break;
                case 0x13:  // 回應設定官方指令
                    // Flag-on is sent only while the handshake is open, so later 0x13 replies are
                    // ignored.
                    if (isHandshaking) {
                        GoWatch790Commands.sendFlagOn(deviceType);
                    }
                    break;
            }
        }
    }
}
