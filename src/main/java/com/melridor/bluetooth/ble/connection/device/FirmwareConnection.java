/*
 * Handles a device over BaseConnection that pairs with a register code and then answers
 * notifications. A notification is parsed only when its first byte passes the "00" check; the
 * following bytes are rebuilt through a hex string and BigInteger, and the first rebuilt byte
 * chooses the action. A time request (2) either asks for the profile, when the controller is busy
 * with this device type, or opens a handshake and syncs the time. Replies 14, 3 and 23 close the
 * handshake, and 19 answers with flag-on while it is open. isHandshaking and sessionId are the
 * state these branches share.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.base.BaseConnection;
import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.command.WatchCommands;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.account.DeviceInfo;

import java.math.BigInteger;

import org.json.JSONObject;

public class FirmwareConnection extends BaseConnection {

    public FirmwareConnection(AppState.DeviceType2 deviceType, String name,
                              String fullUuid, String serviceKey, String notifyKey, String writeKey,
                              String disconnectAction, String discoverFailedAction, String dataAvailableAction, String batteryAction, String dataWriteAction,
                              String rssiAction, int code, String tag) {
        super(deviceType, name, fullUuid, serviceKey, notifyKey, writeKey, disconnectAction,
                discoverFailedAction, dataAvailableAction, batteryAction, dataWriteAction,
                rssiAction, code, tag);
    }

    @Override
    protected void onDeviceReady() {
        pairingStarted = true;
        connectionState = ConnectionState.Pairing;
        notifyStateChanged();
        sendInitialCommand();
    }

    /**
     * Left empty, so a change in connection mode never triggers a reconnect for this device.
     */
    @Override
    protected void handleConnectionMode() {

    }

    @Override
    public void sendCommand(byte[] command) {
        // When writing isn't possible the command is dropped and a failure is reported for
        // deviceKey.
        if (canWrite()) {
            writeCommand(command);
        } else {
            notifyConnectionFailure(deviceKey, null);
        }
    }

    private void sendInitialCommand() {
        // Without a non-empty saved register code the two bytes {0, 1} are sent.
        byte[] defaultCode = {0, 1};
        sendCommand(savedRegisterCode != null && savedRegisterCode.length != 0 ? savedRegisterCode : defaultCode);
    }

    @Override
    protected void onCharacteristicData(String uuid, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicData(uuid, characteristic);

        // characteristic 資料
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] value = characteristic.getValue();
            // Only packets whose first byte, turned into a binary string by
            // ContractHelper.hexToBinary, begins with "00" and that carry at least one byte after
            // it are parsed. All others are ignored.
            String packetCode = String.format("%02X", value[0]);
            packetCode = ContractHelper.hexToBinary(packetCode).substring(0, 2);

            if (packetCode.equals("00") && value.length > 1) {
                StringBuilder sbData = new StringBuilder();
                for (int i = 1; i < value.length; i++) {
                    sbData.append(String.format("%02X ", value[i]));
                }

                // BigInteger.toByteArray gives the shortest two's-complement form, so bytes 0x0E
                // 0x05 come back as {0x0E, 0x05}, but 0x00 0x02 comes back as {0x02}, and 0x80
                // comes back as {0x00, 0x80}, which shifts the indexes that follow.
                String commandData = sbData.toString().replace(" ", "");
                byte[] data = new BigInteger(commandData, 16).toByteArray();

                // The cases are decimal: 14 is 0x0E, 19 is 0x13 and 23 is 0x17.
                switch (data[0]) {
                    case 14: // 裝置版本
                        // Only the first version reply of a handshake is used, since the flag is
                        // cleared before parsing.
                        if (isHandshaking) {
                            isHandshaking = false;
                            // data[2] must be 1 and data[3] gives the text length L, with the text
                            // in data[4..3+L]; the bound check keeps the copy inside the array.
                            if (data.length > 3 && data[2] == 1 && data[3] >= 0 && data[3] <= data.length - 4) {
                                byte[] versionBytes = new byte[data[3]];
                                for (int i = 0; i < versionBytes.length; i++) {
                                    versionBytes[i] = data[3 + 1 + i];
                                }
                                try {
                                    String versionStr = new String(versionBytes, "UTF-8");
                                    DeviceInfo deviceInfo = null;
                                    // Keeps the first stored record with DEVICE_NAME, deletes the
                                    // rest, and writes the version into the one kept; any failure
                                    // is ignored.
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
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        break;
                    case 19: // 回應設定官方指令
                        if (isHandshaking) {
                            WatchCommands.sendFlagOn(deviceType);
                        }
                        break;
                    case 2: // 更新系統時間
                        onTimeRequest();
                        if (data.length > 1) {
                            sessionId = data[1];
                        }

                        // A busy controller on this same device type gets a profile request and
                        // the handshake state is left alone; in every other case, including no
                        // controller, a handshake is opened and the date and time are synced.
                        if (ContractHelper.getController(null) != null) {
                            if (ContractHelper.getController(null).isBusy() && ContractHelper.getController(null).getDeviceType() == deviceType) {
                                WatchCommands.requestProfile(deviceType);
                            } else {
                                isHandshaking = true;
                                WatchCommands.syncDateTime(deviceType);
                            }
                        } else {
                            isHandshaking = true;
                            WatchCommands.syncDateTime(deviceType);
                        }

                        break;
                    case 3:
                        isHandshaking = false;
                        // The session id is taken from byte 9 only when the rebuilt data has at
                        // least 10 bytes.
                        if (data.length > 9) {
                            sessionId = data[9];
                        }
                        break;
                     case 23: // 斷開連線
                        // Ends the handshake and reports Disconnected; this branch does no other
                        // cleanup.
                        isHandshaking = false;
                        connectionState = ConnectionState.Disconnected;
                        notifyStateChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
