/*
 * Runs a firmware update of a Bluetooth LE device. It finds the target address either from stored
 * account data or by an LE scan for a device in recovery mode. It then releases the device's
 * regular connection, copies a bundled firmware image from the app assets to storage, and hands
 * that file to one of several DFU services or to an OTA SDK call. Calls go in this order: start,
 * then checkDeviceConnection for a known address, then a prepareAndStartDfu delayed by 2 s, which
 * stops any old service before starting a new one. Progress comes back through a local broadcast
 * receiver or the OTA callback and is passed to the listener given to start, while a
 * Handler-posted 30 s watchdog triggers retries or a final error code.
 */
package com.melridor.bluetooth.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melridor.account.DeviceInfo;
import com.melridor.firmware.callback.FirmwareUpdateCallbacks;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.ble.connection.profile.CareConnection;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.command.CareOneCommands;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.service.dfu.v20140707.DfuService;
import com.xiaoqu.aceband.sdk.OtaCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import tw.com.anythingbetter.io.GetFreeSpace;

/**
 * All state lives in instance fields changed from Handler tasks and broadcast callbacks. Construct
 * it on a thread with a Looper, because new Handler() binds to the calling thread's Looper. Call
 * start before any callback can fire, since every callback dereferences listener.
 */
public class DfuController {

    private final Context mContext;
    /**
     * Stays null until start assigns it; the scan timeout, OTA callback and failure handling all
     * call it without a null check.
     */
    private FirmwareUpdateCallbacks.Listener listener = null;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Comes from account data in the constructor or from the scan result. It stays null for
     * Recover until a scan match, and checkDeviceConnection and prepareAndStartDfu call equals on
     * it, so it must be set before they run.
     */
    private String macAddress;
    /**
     * Compared as a plain string against "2.02.01" to pick the older or newer DFU service for one
     * device type. An empty value always sorts below it.
     */
    private String firmwareVersion = "";
    /**
     * Holds the asset name, which is also reused as the file name of the copy in storage.
     */
    private String mFileName = "";
    /**
     * Chooses the account key, the firmware image and the service. A scan match overwrites Recover
     * with a concrete type before the update starts.
     */
    private DeviceType deviceType = DeviceType.Recover;

    /**
     * Runs the scan timeout, the delayed DFU start and the failure watchdog on the constructing
     * thread.
     */
    private final Handler mHandler;

    /**
     * Read by handleFailure: true lets a failure retry, false reports error 31 at once. Set and
     * cleared by onDfuBroadcast according to the last state seen.
     */
    private boolean updateInProgress;

    /**
     * Counts rounds of retries; only the newer protocol path uses it, with a limit of 3.
     */
    private int retryRound;
    /**
     * Counts restarts within the current round; it is reset to 0 when a round ends or when the
     * update gives up.
     */
    private int retryCount;

    /**
     * Set only by checkDeviceConnection, so it stays false on the Recover scan path. When true,
     * handleFailure allows extra retry rounds.
     */
    private boolean useNewProtocol = false;

    /**
     * Recover stands for an unknown target that must be found by scanning. The other constants
     * each map to one account key, one image and one update path.
     */
    public enum DeviceType {
        Recover, MelriDorCare, MelriDorCareX, MelriDorCareXHR, MelriDorCareXe, MelriDorCareXc,
        MelriDorCareXu, MelriDorCareXz, MelriDorCareOne, MelriDorCare2HR
    }

    /**
     * Matches advertised names case-insensitively against three fixed names and maps each to a
     * device type. Every other name is ignored and scanning continues.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices that advertise no name cannot be matched, so they are skipped.
            if (device.getName() == null)
                return;

            boolean found = false;
            if (device.getName().equalsIgnoreCase("MTK")) {
                deviceType = DeviceType.MelriDorCare;
                found = true;
            } else if (device.getName().equalsIgnoreCase("MTK4")) {
                deviceType = DeviceType.MelriDorCareX;
                found = true;
            } else if (device.getName().equalsIgnoreCase("MTK5")){
                deviceType = DeviceType.MelriDorCareXHR;
                found = true;
            }

            if (found) {
                // Scanning stops and the 8 s timeout is cancelled on the first match, so later
                // results cannot change the chosen target.
                mBluetoothAdapter.stopLeScan(scanCallback);
                mHandler.removeCallbacks(scanTimeoutTask);
                macAddress = device.getAddress();
                // Clearing the version makes the version comparisons treat the device as older
                // than "2.02.01", which selects the older DFU service for a matched type that has
                // two services.
                firmwareVersion = "";
                Log.d("DFUController", "target mac address: " + macAddress);
                scheduleDfuStart();
            }
        }
    };

    /**
     * Fires 8 s after start on the Recover path if no name matched. It stops the scan and reports
     * error 28.
     */
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(scanCallback);
            listener.onError(28);
        }
    };

    /**
     * Used only by the OTA SDK path in startDfuService. It bypasses the broadcast receiver and the
     * 30 s watchdog, so it reports straight to the listener.
     */
    private final OtaCallback otaCallback = new OtaCallback() {
        @Override
        public void onPrepareUpdate(String message) {
            Log.e("mOtaCallback", "onPrepareUpdate : " + message);
        }

        @Override
        public void onStart(String message) {
            Log.e("mOtaCallback", "onStart : " + message);
        }

        @Override
        public void onProgress(int percent) {
            Log.e("mOtaCallback", "onProgress : " + String.format("%d", percent));
            // The SDK's percent goes to the listener unchanged.
            listener.onProgress(percent);
        }

        @Override
        public void onSuccess() {
            Log.e("mOtaCallback", "onSuccess");
            // stopDfuService runs first so the receiver is unregistered before the listener is
            // told the update finished.
            stopDfuService();
            listener.onCompleted();
        }

        @Override
        public void onFailed(String message) {
            Log.e("mOtaCallback", "onFailed : " + message);
            stopDfuService();
            // A failure here is reported once with the SDK's message; no retry happens on this
            // path.
            listener.onErrorWithMessage(31, message);
        }

        @Override
        public void onPostUpdateRestart(String message) {
            Log.e("mOtaCallback", "onPostUpdateRestart : " + message);
        }
    };

    /**
     * Looks up the stored account record for the given type and reads its MAC address and the
     * firmwareVersion property. If no record exists, macAddress stays null and start will report
     * error 28.
     */
    public DfuController(Context context, DeviceType deviceType) {
        this.mContext = context;

        this.deviceType = deviceType;
        DeviceInfo info = null;
        // Recover has no case here, so macAddress stays null and firmwareVersion empty until a scan
        // fills them.
        switch (this.deviceType) {
            case MelriDorCare:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CARE");
                break;
            case MelriDorCareX:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREX");
                break;
            case MelriDorCareXHR:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREXPlusHR");
                break;
            case MelriDorCareXe:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREXe");
                break;
            case MelriDorCareXc:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREXc");
                break;
            case MelriDorCareXu:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREXu");
                break;
            case MelriDorCareXz:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREXz");
                break;
            case MelriDorCareOne:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CAREONE");
                break;
            case MelriDorCare2HR:
                info = ContractHelper.getInstance(mContext).getDeviceInfo("MelriDor_CARE2");
                break;
        }

        if (info != null){
            this.macAddress = info.getMacAddress();
            try{
                // If the properties JSON fails to parse, firmwareVersion stays empty, as for a
                // missing version.
                JSONObject properties = new JSONObject(info.getDeviceJson());
                // optString returns an empty string when the key is absent, so a record without a
                // version behaves like an old version in the "2.02.01" comparisons.
                this.firmwareVersion = properties.optString("firmwareVersion");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // Created last, but nothing above needs it; the scan callback and tasks only use it after
        // start.
        mHandler = new Handler();
    }

    /**
     * Stores the listener and then either scans for a recovery-mode device or, for a known type,
     * checks the address and schedules the DFU start.
     */
    public void start(final FirmwareUpdateCallbacks.Listener listener) {
        this.listener = listener;

        if (this.deviceType == DeviceType.Recover) {
            // Unknown target: scan for a device in recovery mode
            final BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager.getAdapter();
            // The scan and its 8 s timeout run together; whichever finishes first cancels the
            // other through stopLeScan or removeCallbacks.
            mBluetoothAdapter.startLeScan(scanCallback);
            mHandler.postDelayed(scanTimeoutTask, 8 * 1000);
        } else {
            // checkBluetoothAddress returns false for null or for anything not in the upper-case
            // "XX:XX:XX:XX:XX:XX" form, which covers a missing account record.
            if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                checkDeviceConnection();
                // The start is delayed so it follows any mode request that checkDeviceConnection
                // has just sent.
                scheduleDfuStart();
            } else {
                this.listener.onError(28);
            }
        }
    }

    /**
     * Matches macAddress against each regular connection profile. Depending on the match it sends
     * a command to the connected device and sets useNewProtocol for the retry policy. Nothing is
     * sent when no profile matches.
     */
    private void checkDeviceConnection() {
        useNewProtocol = false;

        // For this profile, the mode request is sent only while the device is connected.
        if (macAddress.equals(CareConnection.info.getMacAddress()) &&
                CareConnection.info.isConnected()) {
            CareCommands.requestDfuMode(AppState.DeviceType2.MelriDorCare);
        } else if (macAddress.equals(CareXConnection.info.getMacAddress())) {
            // Firmware from 2.02.01 on uses the newer DFU service
            if (firmwareVersion.compareTo("2.02.01") < 0) {
                // For example, with version "2.01.09" the strings first differ at index 3, where
                // '1' < '2', so this branch sends the mode request, and only if the device is
                // connected.
                if (CareXConnection.info.isConnected())
                    CareCommands.requestDfuMode(AppState.DeviceType2.MelriDorCareX);
            } else
                useNewProtocol = true;
        } else if (macAddress.equals(CareXHrConnection.info.getMacAddress()) &&
                CareXHrConnection.info.isConnected()) {
            // These profiles send no command; they only select the longer retry policy.
            useNewProtocol = true;
        } else if ((macAddress.equals(CareXeDevice.info.getMacAddress()) &&
                CareXeDevice.info.isConnected()) ||
                (macAddress.equals(CareXcConnection.info.getMacAddress()) &&
                        CareXcConnection.info.isConnected()) ||
                (macAddress.equals(CareXuDevice.info.getMacAddress()) &&
                        CareXuDevice.info.isConnected()) ||
                (macAddress.equals(CareXzDevice.info.getMacAddress()) &&
                        CareXzDevice.info.isConnected())) {
            useNewProtocol = true;
        } else if (macAddress.equals(CareOneConnection.info.getMacAddress()) &&
                CareOneConnection.info.isConnected()) {
            // This profile gets a display command instead of a DFU-mode request, and
            // useNewProtocol stays false.
            CareOneCommands.requestDisplay(AppState.DeviceType2.MelriDorCareOne);
        } else if (BleConnectionHelper.isConnected()) {

        }
    }

    /**
     * Removing the pending task first keeps at most one start queued, so repeated matches or calls
     * restart the 2 s delay instead of starting the DFU twice.
     */
    private void scheduleDfuStart() {
        mHandler.removeCallbacks(dfuStartTask);
        mHandler.postDelayed(dfuStartTask, 2000);
    }

    /**
     * Runs on the Handler thread, so the whole prepare, copy and start sequence runs there.
     */
    private final Runnable dfuStartTask = new Runnable() {

        @Override
        public void run() {
            prepareAndStartDfu();
        }
    };

    /**
     * Built anew for each registration in startDfuService.
     */
    private IntentFilter createBroadcastFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        // The log action is registered, but progressReceiver handles only the progress and error
        // actions.
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return filter;
    }

    /**
     * Called for the first attempt and again for every retry from handleFailure, so each retry
     * disconnects, stops and restarts the service again.
     */
    private void prepareAndStartDfu() {
        // Release the regular connection so the DFU service can take over the device
        if (macAddress.equals(CareConnection.info.getMacAddress())) {
            CareConnection.info.setListener("", null);
            CareConnection.info.disconnect();
        } else if (macAddress.equals(CareXConnection.info.getMacAddress())){
            CareXConnection.info.setListener("", null);
            CareXConnection.info.disconnect();
        } else if (macAddress.equals(CareXHrConnection.info.getMacAddress())){
            CareXHrConnection.info.setListener("", null);
            CareXHrConnection.info.disconnect();
        } else if (macAddress.equals(CareXeDevice.info.getMacAddress())){
            CareXeDevice.info.setListener("", null);
            CareXeDevice.info.disconnect();
        } else if (macAddress.equals(CareXcConnection.info.getMacAddress())){
            CareXcConnection.info.setListener("", null);
            CareXcConnection.info.disconnect();
        } else if (macAddress.equals(CareXuDevice.info.getMacAddress())){
            CareXuDevice.info.setListener("", null);
            CareXuDevice.info.disconnect();
        } else if (macAddress.equals(CareXzDevice.info.getMacAddress())){
            CareXzDevice.info.setListener("", null);
            CareXzDevice.info.disconnect();
        } else if (macAddress.equals(CareOneConnection.info.getMacAddress())) {
            CareOneConnection.info.setListener("", null);
            CareOneConnection.info.disconnect();
        }

        // Stopping first clears the receiver and any service left from an earlier attempt before
        // startDfuService registers and starts them again.
        stopDfuService();
        startDfuService();
    }

    /**
     * Registers the receiver, copies the type's bundled image to storage, then starts the matching
     * DFU service or the OTA call. Any exception along the way ends as error 609.
     */
    private void startDfuService() {
        // This registration is undone in stopDfuService; the two calls always run in pairs through
        // prepareAndStartDfu.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(progressReceiver, createBroadcastFilter());

        try {
            // Recover has no case here, so mFileName keeps its earlier value; the scan has already
            // replaced Recover before this runs.
            switch (this.deviceType) {
                case MelriDorCare:
                    mFileName = "MelriDor_CARE_2.01.04.hex";
                    break;
                case MelriDorCareX:
                    mFileName = "MelriDor_CAREX_2.02.05.hex";
                    break;
                case MelriDorCareXHR:
                    mFileName = "MelriDor_CAREXHR_1.01.05.hex";
                    break;
                case MelriDorCareXe:
                    mFileName = "MelriDor_CAREXe_3.00.06.hex";
                    break;
                case MelriDorCareXc:
                    mFileName = "MelriDor_CAREXc_3.00.06.hex";
                    break;
                case MelriDorCareXu:
                    mFileName = "MelriDor_CAREXu_3.00.06.hex";
                    break;
                case MelriDorCareXz:
                    mFileName = "MelriDor_CAREXz_3.00.06.hex";
                    break;
                case MelriDorCareOne:
                    mFileName = "MelriDor_CAREONE_4.zip";
                    break;
                case MelriDorCare2HR:
                    mFileName = "MelriDor_CARE2HR_149.bin";
                    break;
            }

            // Copy the bundled firmware image to storage with enough free space
            InputStream inputStream = mContext.getAssets().open(mFileName);
            // The image is copied only where at least 12 × 1024 × 1024 = 12,582,912 bytes are
            // free. With no such path, the update fails as any copy failure does.
            String path = GetFreeSpace.getPath_with_EnoughSpace(12 * 1024 * 1024, mContext);
            // Stays empty only when the no-space branch throws, so the services below always get a
            // real path.
            String filePath = "";
            if (path != null) {
                filePath = path + File.separator + mFileName;
                File file = new File(filePath);
                // An old copy with the same name is deleted so the new image starts from an empty
                // file.
                if (file.exists()) {
                    file.delete();
                }
                copyToFile(inputStream, filePath);
            } else {
                inputStream.close();
                throw new IOException("no storage with enough free space");
            }

            // The service chosen here must match the one stopDfuService stops, which is why both
            // use the same type and version tests.
            switch (this.deviceType) {
                case MelriDorCare:
                    mContext.startService(new Intent(mContext, DfuService.class)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CARE")
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath));
                    break;
                case MelriDorCareX:
                    // The same "2.02.01" string comparison as in checkDeviceConnection and
                    // stopDfuService picks the older or newer service. Keep the three in step.
                    if (this.firmwareVersion.compareTo("2.02.01") < 0) {
                        mContext.startService(new Intent(mContext, DfuService.class)
                                        .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREX")
                                        .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                        .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                        );
                    } else {
                        mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class)
                                        .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREX")
                                        .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                        .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                        );
                    }
                    break;
                case MelriDorCareXHR:
                    mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXPlusHR")
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                    );
                    break;
                case MelriDorCareXe:
                    mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXe")
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                    );
                    break;
                case MelriDorCareXc:
                    mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXc")
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                    );
                    break;
                case MelriDorCareXu:
                    mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXu")
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                    );
                    break;
                case MelriDorCareXz:
                    mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXz")
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                    );
                    break;
                case MelriDorCareOne:
                    mContext.startService(new Intent(mContext, com.melridor.service.dfu.v20150126.dfu.DfuService.class)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREONE")
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                                    .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath)
                    );
                    break;
                case MelriDorCare2HR:
                    // This type is updated through the OTA SDK with otaCallback instead of a DFU
                    // service, so the broadcast receiver registered above gets no events for it.
                    BleConnectionHelper.startOta(filePath, otaCallback);
                    break;
            }
        } catch (Exception e) {
            // Any failure to open the asset, find space, copy the file or start the service ends
            // here. Cleanup runs before the listener is told.
            stopDfuService();
            this.listener.onError(609);
        }
    }

    /**
     * Streams the input to a new file in 8192-byte chunks. read returns -1 at end of stream, which
     * ends the loop; both streams are closed when the copy completes normally.
     */
    private void copyToFile(InputStream input, String path) throws IOException {
        final OutputStream output = new FileOutputStream(path);
        final byte[] buffer = new byte[8192]; // 8kb
        int size;

        // Only the bytes actually read are written, so a final partial chunk is not padded.
        while ((size = input.read(buffer, 0, 8192)) != -1)
            output.write(buffer, 0, size);

        output.close();
        input.close();
    }

    /**
     * Unregisters the progress receiver and stops the DFU service that startDfuService would pick
     * for the current type and version.
     */
    private void stopDfuService() {
        ContractHelper.unregisterReceiver(LocalBroadcastManager.getInstance(mContext), progressReceiver);

        // Recover and the OTA-updated type have no case, so for them only the receiver is
        // unregistered.
        switch (this.deviceType) {
            case MelriDorCare:
                mContext.stopService(new Intent(mContext, DfuService.class));
                break;
            case MelriDorCareX:
                if (firmwareVersion.compareTo("2.02.01") < 0)
                    mContext.stopService(new Intent(mContext, DfuService.class));
                else
                    mContext.stopService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class));
                break;
            case MelriDorCareXHR:
            case MelriDorCareXe:
            case MelriDorCareXc:
            case MelriDorCareXu:
            case MelriDorCareXz:
                mContext.stopService(new Intent(mContext, com.melridor.service.dfu.v20160706.DfuService.class));
                break;
            case MelriDorCareOne:
                mContext.stopService(new Intent(mContext, com.melridor.service.dfu.v20150126.dfu.DfuService.class));
                break;
        }
    }

    /**
     * Turns DFU broadcasts into onDfuBroadcast calls. Progress and error actions share one handler
     * and are told apart by the isError flag.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // A broadcast without the extra reads as 0 and is handled like progress 0.
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                onDfuBroadcast(progress, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                onDfuBroadcast(error, true);
            }
        }
    };

    /**
     * Posted by onDfuBroadcast as the 30 s watchdog; it runs only if no further DFU state or
     * progress arrives to re-arm it.
     */
    private final Runnable failureTask = new Runnable() {
        @Override
        public void run() {
            handleFailure();
        }
    };

    // Retries up to 5 times; with the newer protocol, up to 3 more rounds of 5
    private void handleFailure() {
        // The service and pending tasks are cleared first so a retry starts from a stopped state
        // with no watchdog still pending.
        stopDfuService();
        cancelCallbacks();

        if (updateInProgress) {
            // For example, with useNewProtocol true, retryCount climbs 0 to 5 (five retries). The
            // count then resets for up to 3 more rounds of five, for at most 20 restarts before
            // error 31.
            if (retryCount < 5) {
                retryCount++;
                prepareAndStartDfu();
            } else {
                // Without the newer protocol, the first five retries are the only ones allowed.
                if (useNewProtocol) {
                    if (retryRound < 3) {
                        retryCount = 0;
                        retryRound++;
                        prepareAndStartDfu();
                    } else {
                        updateInProgress = false;
                        retryCount = 0;
                        listener.onError(31);
                    }
                } else {
                    updateInProgress = false;
                    retryCount = 0;
                    listener.onError(31);
                }
            }
        } else {
            // A failure that arrives while no update is marked in progress, such as a watchdog
            // after validating, is reported at once without a retry.
            updateInProgress = false;
            retryCount = 0;
            listener.onError(31);
        }
    }

    /**
     * Removes both the pending start and the watchdog, so only one of them is ever re-armed after
     * a state change.
     */
    private void cancelCallbacks() {
        mHandler.removeCallbacks(dfuStartTask);
        mHandler.removeCallbacks(failureTask);
    }

    // Negative values are DFU states; each state re-arms a 30 s failure timeout
    private void onDfuBroadcast(final int data, final boolean isError) {
        switch (data) {
            case DfuService.PROGRESS_CONNECTING:
            case DfuService.PROGRESS_STARTING: {
                // Connecting and starting mark the update active, so a later failure can retry.
                // The listener gets -1 as an indeterminate progress value.
                updateInProgress = true;
                listener.onProgress(-1);
                cancelCallbacks();
                mHandler.postDelayed(failureTask, 30 * 1000);
                break;
            }
            case DfuService.PROGRESS_DISCONNECTING: {
                cancelCallbacks();
                mHandler.postDelayed(failureTask, 30 * 1000);
                break;
            }
            case DfuService.PROGRESS_COMPLETED: {
                // Completion cancels the watchdog before stopping the service, so no late
                // failureTask can report an error after onCompleted.
                updateInProgress = false;
                cancelCallbacks();
                stopDfuService();
                listener.onCompleted();
                break;
            }
            case DfuService.PROGRESS_VALIDATING: {
                // Clearing the flag here means a watchdog that fires during validation reports
                // error 31 without a retry.
                updateInProgress = false;
                cancelCallbacks();
                mHandler.postDelayed(failureTask, 30 * 1000);
                break;
            }
            default: {
                // Error codes that match no state mark the update active and go straight to
                // handleFailure, so they use the retry budget.
                if (isError) {
                    updateInProgress = true;
                    cancelCallbacks();
                    handleFailure();
                } else {
                    // Plain percentages clear the in-progress flag, so a stall during the transfer
                    // ends in error 31 after 30 s rather than a retry.
                    updateInProgress = false;
                    listener.onProgress(data);
                    cancelCallbacks();
                    mHandler.postDelayed(failureTask, 30 * 1000);
                }
                break;
            }
        }
    }
}
