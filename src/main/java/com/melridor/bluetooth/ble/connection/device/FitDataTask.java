/*
 * Runs a stream connection for fitness bands. For the device named in FitDevice.info, packets
 * arrive one byte per notification; they are reassembled and each complete packet is passed to the
 * base handler as the characteristic value. command, index and buffer hold the partial packet
 * between notifications. write resets them before sending, and onDeviceReady picks a start-up
 * action by device name. A separate wrapping sequence counter is also kept.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.core.StreamConnection;
import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.bluetooth.command.WatchCommands2;
import com.melridor.contract.AppState.DeviceType2;

public class FitDataTask extends StreamConnection {

	// ******************** Private Values ******************** //
	
	private byte command = (byte)0x00;

    /**
     * Position in buffer where the next received byte goes.
     */
    private int index = 0;

    /**
     * Stays at 20 bytes until a known command fixes the length. An unknown command keeps whatever
     * array is current, which is the previous packet's array after a packet has completed.
     */
    private byte[] buffer = new byte[20];

    private byte sequence = 0x00;

    public byte getSequence() {
        return sequence;
    }

    public void advanceSequence(){
        // Masking treats the byte as unsigned; values run 1 to 250, and 250 wraps back to 1, so 0
        // occurs only before the first advance.
        sequence = (sequence & 0xFF) < 250 ?
                (byte) (sequence + 1) :
                (byte)0x01;
    }
	

	// ******************** Public Methods ******************** //
	
	/**
	 * Constructor to initialize this connection.
	 */
	public FitDataTask(final DeviceType2 deviceType,
                       final String deviceName,
                       final String fullUuid,
                       final String serviceKey,
                       final String charKey,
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
			  charKey,
			  disconnectAction,
			  discoverFailedAction,
			  dataAvailableAction,
              batteryAction,
              dataWriteAction,
              rssiAction,
			  code,
			  tag);

	}
	
	// ******************** Override Methods ******************** //
	
	@Override
	protected void onDeviceReady() {

		isConnected = true;
        connectionState = ConnectionState.Connected;
		enableNotifications();

        // For a device name other than the two checked, the handshake flag is set but no start-up
        // command is sent.
        isHandshaking = true;

        if(DEVICE_NAME.equals("MelriDor_Fit")){
            WatchCommands2.sendCurrentTime(deviceType);
        }
        else if (DEVICE_NAME.equals("MelriDor_FitPlus")){
            // Passes the action string as the uuid with a null characteristic; in the reassembly
            // branch a null characteristic completes nothing.
            onCharacteristicData("ACTION_CONNECT_FIT_PLUS", null);
            startFitPlusSession();
        }
	}

	
	@Override
	protected void handleConnectionMode() {

	}

    @Override
    public void write(byte[] value) {

        // Clears any partial reply before writing, so bytes left from an unfinished packet cannot
        // mix into the answer to this write.
        command = (byte)0x00;
        index = 0;
        buffer = new byte[20];

        // When not connected, the write is reported through onCharacteristicData with writeUuid
        // and a null characteristic instead.
        if (isConnected())
            writePacket(value);
        else
            onCharacteristicData(writeUuid, null);
    }
	
	@Override
    protected void onCharacteristicData(final String uuid, final BluetoothGattCharacteristic characteristic){

        // Reassemble packets that arrive one byte per notification.
        if (DEVICE_NAME.equals(FitDevice.info.DEVICE_NAME)) {

            boolean isFullPacket = true;

            // Null or empty notifications leave command, index and buffer unchanged.
            if(characteristic == null || characteristic.getValue().length == 0){
                isFullPacket = false;
            }
            else{

                final byte[] buf = characteristic.getValue();

                if(buf.length >= 1){
                    // The first byte is only stored as the command, because the packet length is
                    // not known until the second byte arrives.
                    if(index == 0){
                        command = buf[0];
                    }
                    else if(index == 1){

                        // The packet length depends on the command byte.
                        switch(command){

                            // Example: 0x61 gives a 4-byte packet, so it completes on the fourth
                            // byte (index 3).
                            case (byte)0x61:
                                buffer = new byte[4];
                                break;

                            case (byte)0x64:
                                // For 0x64, the second byte picks the length; an unlisted second
                                // byte keeps the current array.
                                switch (buf[0]){

                                    case(byte)0x73:
                                        buffer = new byte[10];
                                        break;
                                    case(byte)0x6D:
                                        buffer = new byte[6];
                                        break;
                                    case(byte)0x77:
                                        buffer = new byte[14];
                                        break;
                                }
                                break;

                            case(byte)0x68:
                                buffer = new byte[4];
                                break;

                            case(byte)0x77:
                                // A 2-byte packet completes on this same notification, because
                                // index 1 is its last slot.
                                buffer = new byte[2];
                                break;
                        }

                        // A fresh array was just allocated, so the command stored earlier is
                        // copied back into slot 0.
                        buffer[0] = command;
                        buffer[index] = buf[0];
                    }
                    else if(buffer.length >= index + 1){
                        buffer[index] = buf[0];
                    }

                    // A packet is complete when the byte just stored filled the last slot;
                    // otherwise the position advances and nothing is forwarded.
                    if(index + 1 != buffer.length){
                        index++;
                        isFullPacket = false;
                    }
                }
                else{
                    isFullPacket = false;
                }
            }

            if(isFullPacket){

                if(characteristic != null && buffer != null){
                    // The assembled packet replaces the characteristic's value, so the base
                    // handler sees the whole packet instead of the last byte.
                    characteristic.setValue(buffer);
                }

                super.onCharacteristicData(uuid, characteristic);
                // Only command and index are reset; the array is kept and reused if the next
                // command is not listed.
                command = (byte)0x00;
                index = 0;
            }

        }
        else{
            // Other devices send whole packets, so notifications pass through unchanged.
            super.onCharacteristicData(uuid, characteristic);
        }
    }
}
