/*
 * Runs a watch connection that starts its handshake by sending a time-zone sync and then reacts to
 * text replies. An "ios indication" message on the indication characteristic, or a null
 * characteristic, triggers a disconnect. A TIMESYNC reply received during the handshake with a
 * zero status byte moves on to a version request. indicationUuid and responseUuid are inherited
 * from BaseConnection2.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.core.BaseConnection2;
import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.command.XPro2Commands;
import com.melridor.contract.AppState.DeviceType2;

public class TimeSyncTask extends BaseConnection2{
	
	// ******************** Public Methods ******************** //
	
	/**
	 * Constructor to initialize this connection.
	 */
	public TimeSyncTask(final DeviceType2 deviceType,
			  			final String deviceName,
			  			final String primaryUuid,
			  			final String secondaryUuid,
			  			final String serviceKey,
			  			final String primaryKey,
			  			final String readKey,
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
			  primaryUuid,
			  secondaryUuid,
			  serviceKey,
			  primaryKey,
			  readKey,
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
        isHandshaking = true;
        XPro2Commands.syncTimeZone(deviceType);
	}

	
	@Override
	protected void handleConnectionMode() {

	}

	@Override
	protected void onCharacteristicData(final String uuid, final BluetoothGattCharacteristic characteristic) {

		super.onCharacteristicData(uuid, characteristic);

		if(characteristic != null){

			byte[] buffer = characteristic.getValue();
			// Decoded with the platform default charset, which the text matches below rely on.
			String rawData = new String(buffer);

			if(characteristic != null && characteristic.getValue().length != 0){
				if(uuid.equals(indicationUuid)){

					// The reply must be exactly 14 bytes, the length of "ios indication", and
					// match it ignoring case.
					if(buffer.length == 14 && rawData.equalsIgnoreCase("ios indication")){
						XPro2Commands.disconnect();
					}
				}
                else if(uuid.equals(responseUuid)){

                    if(rawData.contains("TIMESYNC,") && isHandshaking){

                        // When the reply starts with "TIMESYNC,", those nine characters occupy
                        // bytes 0 to 8, so byte 9 is the status after the comma; zero means
                        // success.
                        if(buffer[9] == (byte)0){
                            // The handshake flag is not cleared here, so a repeated TIMESYNC reply
                            // requests the version again.
                            log("Time Sync OK!");
                            XPro2Commands.requestVersion(deviceType);
                        }
                        else{
                            log("Time Sync Fail!");
                        }
                    }
                }
			}
		}
		else{
			// A notification with no characteristic ends the connection.
			XPro2Commands.disconnect();
		}
	}
}
