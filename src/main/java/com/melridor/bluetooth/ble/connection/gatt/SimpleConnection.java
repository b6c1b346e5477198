/*
 * Drives a connection to a device whose matched service holds three characteristics: one that
 * takes outgoing commands and carries an indication, and two that notify. Setup is a chain of
 * descriptor writes, since Android runs one GATT operation at a time. handleServicesDiscovered
 * enables the indication, and each successful onDescriptorWritten callback advances discoveryStep
 * and enables the next notification, until the third success calls onDeviceReady. Any step that
 * cannot be started reports a failed discovery through handleDiscoveryFailed. writeData sends
 * bytes to the command characteristic while connected, and reset drops the found characteristics
 * between sessions.
 */
package com.melridor.bluetooth.ble.connection.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melridor.contract.AppState.DeviceType2;

import java.util.List;
import java.util.UUID;

public class SimpleConnection extends GattConnectionBase {
    /**
     * Each connection's own counter. It counts successful descriptor writes and is reset to 0 on
     * each service discovery.
     */
    private int discoveryStep = 0;

    /**
     * Compared by exact equality in setCharacteristicNotification, so only a characteristic with
     * precisely this UUID gets the indication value written.
     */
    private UUID indicationUuid = null;
    /**
     * Either of these two UUIDs selects the notification branch; a characteristic equal to none of
     * the three UUIDs gets no descriptor write, which makes its setup step fail.
     */
    private UUID notificationUuidA = null;
    private UUID notificationUuidB = null;
    /**
     * The four keys are matched in locateCharacteristics as case-insensitive substrings of UUID
     * strings, while the UUIDs above must match exactly, so each key and its UUID have to agree
     * for setup to pass both checks.
     */
    private String serviceKey = "";
    private String primaryCharKey = "";
    private String secondaryCharKey = "";
    private String tertiaryCharKey = "";


    // Control Point( Write Without Response )
    private BluetoothGattCharacteristic primaryCharacteristic = null;

    // data
    private BluetoothGattCharacteristic secondaryCharacteristic = null;
    private BluetoothGattCharacteristic tertiaryCharacteristic = null;


    /**
     * UUID.fromString throws IllegalArgumentException for a malformed indication or notification
     * string, so a bad profile fails as soon as the object is built.
     */
    public SimpleConnection(DeviceType2 device, String aDeviceName,
                            String indication,
                            String notificationA,
                            String notificationB,
                            String service,
                            String primary,
                            String secondary,
                            String tertiary,
                            String disconnect,
                            String discoverGattFailed,
                            String dataAvailable,
                            String battery,
                            String dataWrite,
                            String readRSSI,
                            int cmd,
                            String tag) {

        super(device, aDeviceName, disconnect, discoverGattFailed, dataAvailable, battery, dataWrite , readRSSI , cmd, tag);

        indicationUuid = UUID.fromString( indication );
        notificationUuidA = UUID.fromString( notificationA );
        notificationUuidB = UUID.fromString( notificationB );
        serviceKey = service;
        primaryCharKey = primary;
        secondaryCharKey = secondary;
        tertiaryCharKey = tertiary;
    }



    @Override
    public void prepare(){
        super.prepare();
    }
    @Override
    public void release(){
        super.release();
    }

    @Override
    public void reset(){
        super.reset();

        // Clears all three references so that after a reset writes are skipped until discovery
        // locates the characteristics again.
        primaryCharacteristic = null;
        secondaryCharacteristic = null;
        tertiaryCharacteristic = null;
    }


    public void writeData(byte[] data) {
        if(this.isConnected())
            this.writeBytes( data );
        else
            notifyAction(disconnectAction, null);
    }


    @Override
    protected void handleServicesDiscovered( BluetoothGatt gatt, int status ){

        boolean isValid = false;

        primaryCharacteristic = null;
        secondaryCharacteristic = null;
        tertiaryCharacteristic = null;
        // Restarting the step at 0 makes the descriptor callbacks count from this discovery, so it
        // takes three successes after it to mark the device ready.
        discoveryStep = 0;

        if( locateCharacteristics(mBluetoothGatt.getServices()) ) {
            log( "getGattCharacteristic success" );

            if ((primaryCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                //Step 1- Enable Indicate
                isValid = setCharacteristicNotification(primaryCharacteristic, true);

            }
        }

        // Success here only means the indication write was queued; readiness waits until
        // onDescriptorWritten counts three successful writes.
        if( !isValid )
            handleDiscoveryFailed();
        else
            log("onServicesDiscovered(), isSuccess = true" );
    }

    /**
     * The step advances only on GATT_SUCCESS. For example, primary ok gives 1 and enables
     * secondary, then 2 enables tertiary, then 3 means ready. If the secondary write fails, the
     * step stays at 1 and the same write is issued again. A failure at step 0 (the indication) is
     * reported as a failed discovery.
     */
    @Override
    protected void onDescriptorWritten( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status ){

        boolean isValid = false;

        if( status == BluetoothGatt.GATT_SUCCESS ) {
            discoveryStep++;
        }

        switch( discoveryStep ) {
            case 0:  /*enabling the indication failed*/
                handleDiscoveryFailed();
                break;

            case 1:  /*locate & enable secondaryC*/
                // The characteristics are located again before each step, and the next write is
                // attempted only if all three are found in the current service list.
                if( locateCharacteristics(mBluetoothGatt.getServices()) ) {
                    log("getServices() success, status connected");
                    if ((secondaryCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        // This only queues the next descriptor write; its completion re-enters
                        // onDescriptorWritten with the step one higher.
                        isValid = setCharacteristicNotification(secondaryCharacteristic, true);
                    }
                }

                if( !isValid  )
                    handleDiscoveryFailed();

                break;

            case 2:  /*locate & enable tertiaryC*/
                if( locateCharacteristics(mBluetoothGatt.getServices()) ) {
                    log("getServices() success, status connected");
                    if ((tertiaryCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        isValid = setCharacteristicNotification(tertiaryCharacteristic, true);
                    }
                }

                if( !isValid  )
                    handleDiscoveryFailed();

                break;

            case 3:
                readyTime = System.currentTimeMillis();
                onDeviceReady();
                break;

            // Descriptor-write callbacks after the third success push the step above 3 and are
            // ignored here.
            default:
                break;
        }
    }

    @Override
    protected boolean locateCharacteristics( List<BluetoothGattService> gattServices ){
        // For each characteristic the primary key is tried first, then the secondary, then the
        // tertiary, so a UUID containing several keys goes to the first; returns true once all
        // three fields are non-null, counting any kept from earlier calls.
        boolean isGattFound = false;

        for (BluetoothGattService gattService : gattServices) {


            if( gattService.getUuid().toString().toLowerCase().contains(serviceKey.toLowerCase())){

                List<BluetoothGattCharacteristic> gattcharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattcharacteristics) {

                    boolean found = false;

                    if (gattCharacteristic.getUuid().toString().toLowerCase().contains(primaryCharKey.toLowerCase())){
                        primaryCharacteristic = gattCharacteristic;
                        found = true;

                    }else if(gattCharacteristic.getUuid().toString().toLowerCase().contains(secondaryCharKey.toLowerCase())){
                        secondaryCharacteristic = gattCharacteristic;
                        found = true;

                    }else if(gattCharacteristic.getUuid().toString().toLowerCase().contains(tertiaryCharKey.toLowerCase())){
                        tertiaryCharacteristic = gattCharacteristic;
                        found = true;
                    }

                    if( found ){
                        if( allCharacteristicsFound() ){
                            isGattFound = true;
                            return isGattFound;
                        }
                    }

                }// end for-loop
            }

        }// end for-loop

        return isGattFound;
    }


    @Override
    protected boolean allCharacteristicsFound(){
        return( primaryCharacteristic != null &&
                secondaryCharacteristic != null &&
                tertiaryCharacteristic != null ) ? true:false;
    }



    @Override
    protected boolean setCharacteristicNotification( BluetoothGattCharacteristic characteristic, boolean enable ){
        // The local flag is set before the descriptor write. Android needs both: the flag delivers
        // incoming values to the callback, and the descriptor write makes the peripheral start
        // sending them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

        boolean result = false;

        // Exact UUID equality picks the branch, so a characteristic found by key but with another
        // UUID falls through both branches and returns false.
        if( indicationUuid.equals( characteristic.getUuid() ) ){

            /////////////////////////////////////////////////////////////////////////////
            // Enable descriptor
            /////////////////////////////////////////////////////////////////////////////
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // The descriptor UUID is the standard Client Characteristic Configuration descriptor;
            // this branch writes the indication value whatever enable is.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            // writeDescriptor reports only whether the request was queued; the outcome arrives in
            // onDescriptorWritten, which starts the next step.
            result = mBluetoothGatt.writeDescriptor(descriptor);

        }else if( notificationUuidA.equals( characteristic.getUuid() ) ||
                  notificationUuidB.equals( characteristic.getUuid() )){
            /////////////////////////////////////////////////////////////////////////////
            // Enable descriptor
            /////////////////////////////////////////////////////////////////////////////
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // Unlike the indication branch, here enable chooses between turning notifications on
            // and off.
            descriptor.setValue( enable? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            result = mBluetoothGatt.writeDescriptor(descriptor);

        }

        return result;
    }



    // Local Method
    protected void writeBytes(byte[] data) {
        writeCharacteristicValue(data);
    }

    // Local Method
    private void writeCharacteristicValue(byte[] data) {
        // Write Without Response
        if (primaryCharacteristic != null) {
            boolean status = primaryCharacteristic.setValue(data);
            if (status)
                status = (mBluetoothGatt == null) ? false: mBluetoothGatt.writeCharacteristic(primaryCharacteristic);

            String bytesText = "";
            for(int j=0;j< data.length;j++){
                // Each byte is logged as unsigned decimal, so byte -1 appears as 255.
                bytesText += String.valueOf(0x00FF & data[j]) + " " ;
            }

            log("Control_Write_without_Response(), writeCharacteristic success? " + status + ", data = " + bytesText);
        }
    }

}
