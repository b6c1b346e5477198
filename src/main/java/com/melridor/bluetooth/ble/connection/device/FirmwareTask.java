/*
 * Drives a watch link that runs a handshake, stores the reported software version on the saved
 * device record, and sends queued binary packets in segments, one segment per acknowledgement.
 * onDeviceReady starts either a date/time sync handshake or a plain profile request.
 * onCharacteristicData then checks each notification's header byte, rebuilds the payload and
 * dispatches on its first byte. The handshake flag, send offset, sequence index, retry count and
 * pending packet list are inherited fields shared with the sending methods.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.base.BaseConnection;
import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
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
                        final String fullUuid,
                        final String serviceKey,
                        final String notifyKey,
                        final String writeKey,
                        final String disconnectAction,
                        final String discoverFailedAction,
                        final String dataAvailableAction,
                        final String batteryAction,
                        final String dataWriteAction,
                        final String rssiAction,
                        final int code,
                        final String tag){
		
		super(deviceType,
			  deviceName,
			  fullUuid,
			  serviceKey,
			  notifyKey,
			  writeKey,
			  disconnectAction,
			  discoverFailedAction,
              dataAvailableAction,
              batteryAction,
              dataWriteAction,
              rssiAction,
			  code,
			  tag);

        // Runs after the superclass constructor so the segment sizes are set before any data can
        // be sent.
        initTransferSizes();
	}

    private void initTransferSizes(){
        // Every write is 20 bytes: the first segment of a packet has a 6-byte header and 14
        // payload bytes, each later segment a 1-byte header and 19 payload bytes.
        firstHeaderSize = 6;
        firstPayloadSize = 20 - firstHeaderSize;
        nextHeaderSize = 1;
        nextPayloadSize = 20 - nextHeaderSize;
    }

	// ******************** Override Methods ******************** //
	
	@Override
	protected void onDeviceReady() {
		isConnected = true;
        connectionState = ConnectionState.Connected;
		enableNotifications();

        // The handshake runs when there is no controller, when it is idle, or when it serves
        // another device type; only a busy controller for this same type skips straight to the
        // profile request.
        if(ContractHelper.getController(null) == null || !ContractHelper.getController(null).isBusy() || ContractHelper.getController(null).getDeviceType() != deviceType){
            isHandshaking = true;
            WatchCommands.syncDateTime(deviceType);
        }
        else{
            WatchCommands.requestProfile(deviceType);
        }
	}

	
	@Override
	protected void handleConnectionMode() {

		// Both and Service reconnect with false as the second argument and App with true; any
		// other mode does nothing.
		if(skipModeHandling == false){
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
    protected void onCharacteristicData(final String uuid, final BluetoothGattCharacteristic characteristic){

        super.onCharacteristicData(uuid, characteristic);

        if(characteristic != null && characteristic.getValue().length != 0){

            // Get bytes
            final byte[] buffer = characteristic.getValue();
            // The header byte is formatted as two hex digits and converted to bits; a frame counts
            // only when the first two bits are "00" and at least one payload byte follows.
            final String headerBits = ContractHelper.hexToBinary(String.format("%02X", buffer[0]));

            // Check if valid frame with a payload
            if(headerBits.substring(0, 2).equals("00") && buffer.length > 1){

                //-- join the payload bytes, skipping the header byte
                StringBuilder strByte = new StringBuilder();

                for(int i = 1;i<buffer.length;i++) {
                    strByte.append(String.format("%02X ", buffer[i]));
                }

                String hexData = strByte.toString().replace(" ", "");
                // The payload is rebuilt through a BigInteger, so leading zero bytes are dropped
                // and a 0x00 is prepended when the first byte has its top bit set. For example,
                // payload 00 13 becomes [0x13], and payload 0E 00 01 stays [0x0E, 0x00, 0x01].
                BigInteger bigInteger = new BigInteger(hexData, 16);

                //-- complete package
                byte[] data = bigInteger.toByteArray();

                switch (data[0]) {
                    case (byte) 0x13:
                        // Outside the handshake this reply is ignored.
                        if (isHandshaking)
                            WatchCommands.sendFlagOn(deviceType);
                        break;
                    case (byte) 0x0E:   // Software Version.
                        if (isHandshaking) {

                            // The handshake ends on the first version reply, whether or not it
                            // carries a usable version.
                            isHandshaking = false;
                            byte state = data.length > 2 ? data[2] : (byte) 0x00;

                            // data[2] is a status that must be 0x01, and data[3] is the version
                            // length. The check keeps the copy inside the array: with 9 bytes and
                            // length 5, bytes 4 to 8 are read.
                            if (state == (byte) 0x01 && data.length > 3
                                    && data[3] >= 0 && data[3] <= data.length - 4) {

                                //-- read software version
                                byte[] version = new byte[data[3]];
                                for(int i = 0; i < version.length; i++)
                                    version[i] = data[i+3+1];

                                try {
                                    // get version
                                    String strVersion = new String(version, "UTF-8");
                                    DeviceInfo deviceInfo = null;
                                    // Takes the first stored device whose name matches; each later
                                    // match with the same name is deleted by MAC address, so only
                                    // one entry remains.
                                    for (DeviceInfo storedDevice : ContractHelper.getInstance(getContext()).getDevices()) {
                                        if (storedDevice.getDeviceName().equals(DEVICE_NAME)) {
                                            if (deviceInfo != null) {
                                                ContractHelper.getInstance(getContext()).deleteDevice(storedDevice.getMacAddress());
                                                continue;
                                            }
                                            deviceInfo = storedDevice;
                                        }
                                    }

                                    // Store software version in database.
                                    if (deviceInfo != null) {
                                        // Any failure from here on, including unparsable device
                                        // JSON, is swallowed. The stored record is then left
                                        // without the new version, but earlier duplicate deletions
                                        // stay.
                                        JSONObject deviceObject = new JSONObject(deviceInfo.getDeviceJson());
                                        deviceObject.put("firmwareVersion", strVersion);
                                        deviceInfo.setDeviceJson(deviceObject.toString());

                                        ContractHelper.getInstance(getContext()).updateDevice(
                                                deviceInfo,
                                                deviceInfo.getMacAddress());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    case (byte) 0x51:   // Packet segment acknowledged.
                        // An acknowledgement resets the retry count and cancels the pending
                        // timeout before anything else is sent.
                        retryCount = 0;
                        timeoutHandler.removeCallbacks(timeoutRunnable);

                        if (pendingPackets.size() != 0) {

                            // Advance to the next binary packet segment.
                            sendOffset = this.sendOffset == 0 ? firstPayloadSize : this.sendOffset + nextPayloadSize;
                            // The sequence index wraps to 0 after reaching MAX_SEQUENCE_INDEX.
                            sequenceIndex = this.sequenceIndex >= AppState.MAX_SEQUENCE_INDEX ? 0 : this.sequenceIndex + 1;

                            if (this.sendOffset < pendingPackets.get(0).getLength())
                                sendNextSegment();
                            else {  // Advance to the next packet.
                                if (pendingPackets.size() != 0) {
                                    // Drops the finished packet and starts the next one if any;
                                    // finishSending is called only when an ack arrives while the
                                    // list is already empty.
                                    pendingPackets.remove(0);
                                    if (pendingPackets.size() != 0)
                                        sendNextPacket();
                                }
                            }
                        } else finishSending();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
