/*
 * Runs the device side of a connection over SimpleConnection: once the device is ready it reports
 * Connected and opens a handshake by sending a bind or connect request. Notification bytes then
 * drive the rest. A 0x04 reply picks a connect or rebind request, and the first 0x02/0x01 reply
 * during the handshake closes it, writes firmware version and battery level into the stored device
 * record, and asks for a time sync. The isHandshaking flag links onDeviceReady to that reply, so
 * only one such reply per handshake is processed. sendData frames outgoing bytes with an optional
 * one-byte checksum.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.gatt.SimpleConnection;
import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.command.CareOneCommands;
import com.melridor.contract.AppState;
import com.melridor.contract.AppState.ConnectionMode;
import com.melridor.contract.ContractHelper;
import com.melridor.account.DeviceInfo;

import org.json.JSONObject;

public class DeviceStatusConnection extends SimpleConnection {

    public DeviceStatusConnection(AppState.DeviceType2 deviceType, String name,
                                   String indicationUuid,
                                   String notificationUuidA, String notificationUuidB, String serviceUuid,
                                   String primaryKey, String secondaryKey, String tertiaryKey,
                                   String disconnectAction, String discoverFailedAction, String dataAvailableAction,
                                   String batteryAction, String dataWriteAction, String rssiAction,
                                   int code, String tag) {
        super(deviceType, name, indicationUuid, notificationUuidA, notificationUuidB,
                serviceUuid, primaryKey, secondaryKey, tertiaryKey, disconnectAction, discoverFailedAction,
                dataAvailableAction, batteryAction, dataWriteAction,
                rssiAction, code, tag);

        // Sets the segmentation fields right after the superclass constructor, so they hold these
        // sizes before any transfer can start.
        initTransferSizes();
    }

    /**
     * Each packet is 20 bytes: the first has a 5-byte header and 15 payload bytes, later ones a
     * 3-byte header and 17 payload bytes, so a 40-byte payload goes out as 15 + 17 + 8 in three
     * packets.
     */
    private void initTransferSizes() {
        firstHeaderSize = 5;    // 第一包的 Offset
        firstPayloadSize = 20 - firstHeaderSize;   // 第一包的後面 Offset

        nextHeaderSize = 3;    // 後續包的 Offset
        nextPayloadSize = 20 - nextHeaderSize;   // 後續包的後面 Offset
    }

    @Override
    protected void onDeviceReady() {
        // The connected state is published before the handshake starts, and isHandshaking is
        // raised so that the 0x02/0x01 reply in onCharacteristicData is accepted once.
        isConnected = true;
        connectionState = ConnectionState.Connected;
        notifyStateChanged();
        isHandshaking = true;

        sendBindOrConnectRequest();
    }

    @Override
    protected void handleConnectionMode() {
        // With skipModeHandling set, nothing reconnects; Both and Service call reconnect(true,
        // false), App calls reconnect(true, true), and any other mode does nothing.
        if (!skipModeHandling) {
            ConnectionMode connectionMode = getConnectionMode();
            if ((connectionMode == ConnectionMode.Both) ||
                    (connectionMode == ConnectionMode.Service)) {
                reconnect(true, false);
            } else if (connectionMode == ConnectionMode.App) {
                reconnect(true, true);
            }
        }
    }

    private void sendBindOrConnectRequest() {
        // Only a null savedRegisterCode selects the bind request; any non-null value, even an
        // empty array, selects the connect request.
        if (savedRegisterCode==null)
            CareOneCommands.sendBindRequest(deviceType);
        else
            CareOneCommands.sendConnectRequest(deviceType);
    }

    @Override
    protected void onCharacteristicData(String uuid, BluetoothGattCharacteristic characteristic) {
        // The base handling runs first, and this method then only adds reactions to specific byte
        // codes; any other first byte is ignored.
        super.onCharacteristicData(uuid, characteristic);

        // characteristic 資料
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] value = characteristic.getValue();

            switch (value[0]) {
                case 0x04:  // 設定APP連線成功
                    if (value.length>1) {
                        switch (value[1]) {
                            // Subcode 0x01 answers with a connect request and 0x02 with a rebind
                            // request; other subcodes and a one-byte 0x04 message are ignored.
                            case 0x01:
                                CareOneCommands.sendConnectRequest(deviceType);
                                break;
                            case 0x02:
                                CareOneCommands.sendRebindRequest(deviceType);
                                break;
                        }
                    }
                    break;
                case 0x02:  // 查詢電量與官方版本
                    if (value.length>1) {
                        // Masking with 0xFF compares the subcode as unsigned 0 to 255.
                        switch (value[1] & 0xFF) {
                            case 0x01:
                                // The flag is cleared before parsing, so a later 0x02/0x01 reply
                                // is ignored even when this one is too short or fails to parse.
                                if (isHandshaking) {
                                    isHandshaking = false;
                                    // Byte 7 is read, so at least 8 bytes are needed; a shorter
                                    // reply ends the handshake without updating the record or
                                    // syncing time.
                                    if (value.length >= 8) {
                                        try {
                                            DeviceInfo deviceInfo = ContractHelper.getInstance(getContext()).getDeviceInfo(DEVICE_NAME);
                                            JSONObject deviceJson = new JSONObject(deviceInfo.getDeviceJson());
                                            // Byte 4 is stored as an unsigned decimal string, for
                                            // example 0x8C becomes "140".
                                            deviceJson.put("firmwareVersion", "" + (value[4] & 0xFF));
                                            deviceInfo.setBatteryLevel(String.valueOf(value[7] & 0xFF));
                                            deviceInfo.setDeviceJson(deviceJson.toString());

                                            ContractHelper.getInstance(getContext()).updateDevice(deviceInfo, deviceInfo.getMacAddress());
                                        } catch (Exception ex) {
                                        } finally {
                                            // In finally, so the time sync is sent even when the
                                            // device lookup, JSON parsing or update throws; those
                                            // exceptions are swallowed.
                                            CareOneCommands.syncTime(deviceType);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Writes one frame: the payload, then, with withChecksum, the low byte of the sum of the
     * payload bytes.
     */
    public void sendData(byte[] payload, boolean withChecksum) {
        byte[] frame = new byte[payload.length + (withChecksum ? 1 : 0)];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        if (withChecksum) {
            int sum = 0;
            // Masking counts each byte as 0 to 255; for payload {0x10, 0xF0, 0x05} the sum is 16 +
            // 240 + 5 = 261, and the cast keeps 261 & 0xFF = 0x05 as the trailing byte.
            for (byte b : payload) sum += b & 0xFF;
            frame[payload.length] = (byte) sum;
        }
        writeData(frame);
    }
}
