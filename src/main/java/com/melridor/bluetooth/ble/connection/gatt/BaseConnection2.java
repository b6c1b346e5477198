/*
 * Drives a connection to a device whose matched service has one characteristic for outgoing
 * commands and one for incoming data, building on GattConnectionBase's lifecycle. After service
 * discovery, handleServicesDiscovered finds both by key substrings. Once both exist, it reports
 * the device ready at once, because setCharacteristicNotification here only sets Android's local
 * flag and queues no descriptor write. writeData sends bytes to the command characteristic while
 * connected. startReadCharacteristic needs the Handler that prepare creates, and it retries the
 * read every 100 ms until the stack accepts it.
 */
package com.melridor.bluetooth.ble.connection.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.melridor.contract.AppState.DeviceType2;

import java.util.List;
import java.util.UUID;

public class BaseConnection2 extends GattConnectionBase {
    /**
     * Each connection's own counter; it is reset to 0 on each service discovery.
     */
    private int discoveryStep = 0;

    // UUID
    private UUID primaryUuid = null;
    private UUID secondaryUuid = null;
    /**
     * Matched as a case-insensitive substring of each service UUID string, not as a whole UUID;
     * for example a key "abcd" selects a service with UUID "0000abcd-0000-1000-8000-00805f9b34fb".
     */
    private String serviceKey = "";
    private String primaryCharKey = "";
    private String readCharKey = "";


    // Control Point( Write Without Response )
    private BluetoothGattCharacteristic primaryCharacteristic = null;

    // data
    private BluetoothGattCharacteristic readCharacteristicTarget = null;

    /**
     * Stays null until prepare runs, so startReadCharacteristic must not be called before prepare,
     * or it has nothing to post to.
     */
    private Handler handler = null;


    public BaseConnection2(DeviceType2 device, String aDeviceName,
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

        super(device, aDeviceName, disconnect, discoverGattFailed, dataAvailable, battery, dataWrite , readRSSI , cmd, tag);

        primaryUuid = UUID.fromString(primary);
        secondaryUuid = UUID.fromString(secondary);
        serviceKey = service;
        primaryCharKey = primaryKey;
        readCharKey = readKey;
    }

    @Override
    public void prepare(){
        super.prepare();

        // Handler() binds to the Looper of the calling thread, so prepare must be called on a
        // thread that has one, such as the main thread.
        handler = new Handler();
    }
    @Override
    public void release(){
        super.release();
    }

    @Override
    public void reset(){
        super.reset();
        // Clears both references so that after a reset writes are skipped until discovery locates
        // the characteristics again.
        primaryCharacteristic = null;
        readCharacteristicTarget = null;
    }


    public void writeData(byte[] data) {
        // Without a connection nothing is written; the disconnect action is notified instead so
        // listeners learn the link is gone.
        if(this.isConnected())
            this.writeBytes( data );
        else
            notifyAction(disconnectAction, null);
    }


    private Runnable readRetryTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(readRetryTask);

            boolean isOK = false;
            if( readCharacteristicTarget != null ) {
                // readCharacteristic only queues the request and returns false if the stack
                // refuses it, for example while another GATT operation is still pending; the value
                // itself arrives later, asynchronously.
                isOK = mBluetoothGatt.readCharacteristic(readCharacteristicTarget);

                if( !isOK) {
                    // A refused read is posted again 100 ms later, so retries go on until one is
                    // accepted or readCharacteristicTarget becomes null; the removeCallbacks at
                    // the top of run keeps repeated startReadCharacteristic calls from queueing
                    // several reads.
                    startReadCharacteristic();
                    log( "readCharacteristic " + ((isOK) ? "ok " : "gg ") + ", Try again!");
                }

            }

            log("readCharacteristic " + ((isOK)? "ok ":"gg ") );
        }
    };


    public void startReadCharacteristic(){
        log( "Start Read Characteristic" );
        handler.postDelayed(readRetryTask, 100);
    }


    @Override
    protected void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean isValid = false;

        primaryCharacteristic = null;
        readCharacteristicTarget = null;
        discoveryStep = 0;


        /////////////////////////////////////////////////////////////////////////////
        //  ********* Locate & Enable All Characteristic ( Indicates )
        /////////////////////////////////////////////////////////////////////////////
        if( locateCharacteristics( mBluetoothGatt.getServices() ) ) {
            log( "getGattCharacteristic success" );


            if ((primaryCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                // The command characteristic gets local notifications off and the read one gets
                // them on; neither call writes a descriptor, so this method triggers no
                // onDescriptorWritten callback.
                isValid = setCharacteristicNotification(primaryCharacteristic, false);
            }

            if ((readCharacteristicTarget.getProperties() | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                isValid = setCharacteristicNotification(readCharacteristicTarget, true);
            }

        }

        if( !isValid ) {
            handleDiscoveryFailed();

        }else {
            /*  isValid = true */
            log( "onServicesDiscovered(), isSuccess = true" );
            readyTime = System.currentTimeMillis();
            onDeviceReady();
        }
    }


    @Override
    protected void onDescriptorWritten( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status ){

        boolean isValid = false;

        if( status == BluetoothGatt.GATT_SUCCESS ) {
            discoveryStep++;
        }

        // Each GATT_SUCCESS raises the step by one: steps 1 and 2 relocate the characteristics and
        // re-enable local notifications on the read one, and step 3 reports ready; a callback that
        // leaves the step at 0 or takes it above 3 does nothing.
        switch( discoveryStep ) {
            case 1:  /*locate & enable readCharacteristicTarget*/
                if( locateCharacteristics(mBluetoothGatt.getServices()) ) {
                    log("getServices() success, status connected");
                    if ((readCharacteristicTarget.getProperties() | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        isValid = setCharacteristicNotification(readCharacteristicTarget, true);
                    }
                }

                if( !isValid  )
                    handleDiscoveryFailed();

                break;

            case 2:  /*locate & enable readCharacteristicTarget*/
                if( locateCharacteristics(mBluetoothGatt.getServices()) ) {
                    log("getServices() success, status connected");
                    if ((readCharacteristicTarget.getProperties() | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        isValid = setCharacteristicNotification(readCharacteristicTarget, true);
                    }
                }

                if( !isValid  )
                    handleDiscoveryFailed();

                break;

            case 3:

                readyTime = System.currentTimeMillis();
                onDeviceReady();
                break;

            default:
                break;
        }
    }


    @Override
    protected boolean locateCharacteristics( List<BluetoothGattService> gattServices ){
        boolean isGattFound = false;

        // Searches services in list order and returns true as soon as both fields are set; the
        // fields are not cleared here, so one kept from an earlier call still counts toward
        // allCharacteristicsFound.
        for (BluetoothGattService gattService : gattServices) {

            if( gattService.getUuid().toString().toLowerCase().contains(serviceKey.toLowerCase())){

                List<BluetoothGattCharacteristic> gattcharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattcharacteristics) {

                    boolean found = false;

                    if (gattCharacteristic.getUuid().toString().toLowerCase().contains(primaryCharKey.toLowerCase())) {
                        primaryCharacteristic = gattCharacteristic;
                        found = true;

                    } else if (gattCharacteristic.getUuid().toString().toLowerCase().contains(readCharKey.toLowerCase())) {
                        readCharacteristicTarget = gattCharacteristic;
                        found = true;

                    }

                    if( found ){
                        if( allCharacteristicsFound() ){
                            log("@@@___ All Characteristic Assigned");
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
                readCharacteristicTarget != null ) ? true:false;
    }


    @Override
    protected boolean setCharacteristicNotification( BluetoothGattCharacteristic characteristic, boolean enable ){
        // Only sets Android's client-side flag that routes incoming values to the GATT callback,
        // and always returns true, so validity in handleServicesDiscovered depends only on finding
        // both characteristics.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        return true;
    }



    // Local Method
    protected void writeBytes(byte[] data) {
        writeCharacteristicValue(data);
    }

    // Local Method
    private void writeCharacteristicValue(byte[] data) {
        // Write Without Response
        if (primaryCharacteristic != null) {
            // setValue stores the bytes on the characteristic object; writeCharacteristic then
            // queues them and yields false if the stack rejects the request or there is no
            // BluetoothGatt.
            boolean status = primaryCharacteristic.setValue(data);
            if (status)
                status = (mBluetoothGatt == null) ? false: mBluetoothGatt.writeCharacteristic(primaryCharacteristic);

            String bytesText = "";
            for(int j=0;j< data.length;j++){
                // 0x00FF & data[j] prints each byte as unsigned decimal, so byte -1 is logged as
                // 255 and 0x7F as 127.
                bytesText += String.valueOf(0x00FF & data[j]) + " " ;
            }

            log("Control_Write_without_Response(), writeCharacteristic success? " + status + ", data = " + bytesText);
        }

    }



}
