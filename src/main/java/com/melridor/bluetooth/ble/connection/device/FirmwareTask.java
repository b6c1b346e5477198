package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.core.BaseConnection;
import com.melridor.bluetooth.ble.connection.core.BleConnection.ConnectionState;
import com.melridor.bluetooth.command.WatchCommands;
import com.melridor.contract.AppState;
import com.melridor.contract.AppState.ConnectionMode;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;

import java.math.BigInteger;

import org.json.JSONObject;

public class FirmwareTask extends BaseConnection{

	// ******************** Public Methods ******************** //
	
	/**
	 * Constructor to initialize this connection.
	 */
	public FirmwareTask(final DeviceType2 deviceType,
                        final String deviceName,
                        final String deviceMac,
                        final String sppUuid,
                        final String commandUuid,
                        final String hearRateUuid,
                        final String notifyUuid,
                        final String writeUuid,
                        final String indicationUuid,
                        final String service2Uuid,
                        final String response2Uuid,
                        final String command2uuid,
                        final int connectionMode,
                        final String extraJson){
		
		super(deviceType,
			  deviceName,
			  deviceMac,
			  sppUuid,
			  commandUuid,
			  hearRateUuid,
			  notifyUuid,
			  writeUuid,
              indicationUuid,
              service2Uuid,
              response2Uuid,
              command2uuid,
			  connectionMode,
			  extraJson);

        initTransferSizes();
	}

    private void initTransferSizes(){
        headerLength = 6;
        firstPayloadSize = 20 - headerLength;
        continuationHeaderLength = 1;
        continuationPayloadSize = 20 - continuationHeaderLength;
    }

	// ******************** Override Methods ******************** //
	
	@Override
	protected void onConnected() {
		isConnected = true;
        connectionState = ConnectionState.Connected;
		enableNotifications();

        if(ContractHelper.findDevice(null) == null || !ContractHelper.findDevice(null).isBound() || ContractHelper.findDevice(null).getDeviceType() != deviceType){
            syncPending = true;
            WatchCommands.syncDateTime(deviceType);
        }
        else{
            WatchCommands.requestProfile(deviceType);
        }
	}

	
	@Override
	protected void onReconnect() {

		if(finished == false){
            ConnectionMode connectionMode = getConnectionMode();
            if(connectionMode == ConnectionMode.Both || connectionMode == ConnectionMode.Service){
                reconnect(true, false);
            }
            else if(connectionMode == ConnectionMode.App){
                reconnect(true, true);
            }
		}
	}

    @Override
    protected void handleNotify(final String uuid, final BluetoothGattCharacteristic characteristic){

        super.handleNotify(uuid, characteristic);

        if(characteristic != null && characteristic.getValue().length != 0){

            // Get bytes
            final byte[] buffer = characteristic.getValue();
            final String validFrame = ContractHelper.toBinaryString(String.format("%02X", buffer[0]));

            // Check if valid frame
            if(validFrame.substring(0, 2).equals("00")){

                //-- join the payload bytes, skipping the header byte
                StringBuilder strByte = new StringBuilder();

                for(int i = 1;i<buffer.length;i++) {
                    strByte.append(String.format("%02X ", buffer[i]));
                }

                String hexData = strByte.toString().replace(" ", "");
                BigInteger bigInteger = new BigInteger(hexData, 16);

                //-- complete package
                byte[] data = bigInteger.toByteArray();

                switch (data[0]) {
                    case (byte) 0x13:
                        if (syncPending)
                            WatchCommands.sendFlagOn(deviceType);
                        break;
                    case (byte) 0x0E:   // Software Version.
                        if (syncPending) {

                            syncPending = false;
                            byte state = data.length > 2 ? data[2] : (byte) 0x00;

                            if (state == (byte) 0x01 && data.length > 3
                                    && data[3] >= 0 && data[3] <= data.length - 4) {

                                //-- read software version
                                byte[] version = new byte[data[3]];
                                for(int i = 0; i < version.length; i++)
                                    version[i] = data[i+3+1];

                                try {
                                    // get version
                                    String strVersion = new String(version, "UTF-8");
                                    DeviceInfo deleteMultipleDevice = null;
                                    for (DeviceInfo tempDevice : ContractHelper.getDatabase(getContext()).getDevices()) {
                                        if (tempDevice.getDeviceName().equals(DEVICE_NAME)) {
                                            if (deleteMultipleDevice != null) {
                                                ContractHelper.getDatabase(getContext()).removeDevice(tempDevice.getMacAddress());
                                                continue;
                                            }
                                            deleteMultipleDevice = tempDevice;
                                        }
                                    }

                                    // Store software version in database.
                                    if (deleteMultipleDevice != null) {
                                        JSONObject deviceObject = new JSONObject(deleteMultipleDevice.getExtraJson());
                                        deviceObject.put("firmwareVersion", strVersion);
                                        deleteMultipleDevice.setExtraJson(deviceObject.toString());

                                        ContractHelper.getDatabase(getContext()).saveDevice(
                                                deleteMultipleDevice,
                                                deleteMultipleDevice.getMacAddress());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    case (byte) 0x51:   // Packet segment acknowledged.
                        retryCount = 0;
                        handler.removeCallbacks(timeoutRunnable);

                        if (pendingPackets.size() != 0) {

                            // Advance to the next binary packet segment.
                            offset = this.offset == 0 ? firstPayloadSize : this.offset + continuationPayloadSize;
                            sequence = this.sequence >= AppState.MAX_SEQUENCE ? 0 : this.sequence + 1;

                            if (this.offset < pendingPackets.get(0).getLength())
                                retryPacket();
                            else {  // Advance to the next packet.
                                if (pendingPackets.size() != 0) {
                                    pendingPackets.remove(0);
                                    if (pendingPackets.size() != 0)
                                        sendNextPacket();
                                }
                            }
                        } else finishQueue();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
