/*
 * Runs a firmware update over BLE for one of six bound device types. It parses a HEX image for its
 * size and CRC, connects with the pairing code and time stored for that device, and then answers
 * each device reply with the next DFU command: start, init parameters, packet notification count,
 * 16-byte data chunks, validate, and finally activate and reset. Replies arrive as broadcast
 * actions, and their raw bytes and type value pick the next step. Progress and errors go out
 * through LocalBroadcastManager as one int in EXTRA_DATA. Two Handler timeouts guard connecting
 * and each reply, and any error broadcast cancels both.
 */
package com.melridor.service.dfu.v20160706;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.account.DeviceInfo;
import com.melridor.service.dfu.v20140707.HexFormatException;
import com.melridor.service.dfu.v20140707.HexFileReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters, state, handler and reader are shared by onReceive, the Handler runnables and the send
 * methods. registerReceiver without a Handler delivers onReceive on the main thread, and mHandler
 * uses the main looper, so these never run at the same time. The update is driven only by replies:
 * each step sends one command and returns, and the matching reply in the receiver calls the next
 * step.
 */
public class DfuService extends Service {
    /**
     * The first three keys are read in onStartCommand and carry the device type string, the
     * address and the image file path. EXTRA_DATA carries the int in both outgoing broadcasts.
     */
    public final String EXTRA_DEVICE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE";
    public final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    public final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";

    public final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    /**
     * Same value as ERROR_DISCONNECTED. 0x100 is also the cut-off in broadcastProgressOrError, so
     * passing this constant there sends an error, not progress.
     */
    public final int PROGRESS_DISCONNECTED = 0x100;

    /**
     * Error codes start at 0x100, so broadcastProgressOrError routes them to broadcastError. Each
     * is below 0x400, so clearing ERROR_RECOVERABLE_FLAG leaves it unchanged.
     */
    public final int ERROR_DISCONNECTED = 0x100;
    public final int ERROR_FILE_NOT_FOUND = 0x101;
    public final int ERROR_FILE_INVALID = 0x102;
    public final int ERROR_HEX_INVALID = 0x103;
    public final int ERROR_FILE_IO = 0x104;
    public final int ERROR_UNEXPECTED_RESPONSE = 0x105;
    /**
     * This bit is cleared from every error code before it is sent, so a caller may OR it in: 0x105
     * | 0x400 = 0x505 goes out as 0x105.
     */
    public final int ERROR_RECOVERABLE_FLAG = 0x400;

    /**
     * Carries EXTRA_DATA values below 0x100: whole percentages 0 to 100 from updateProgress, and
     * the negative state codes below.
     */
    public final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";

    /**
     * State codes are negative, so they take the progress branch of broadcastProgressOrError. The
     * code broadcasts -1 when connecting, -2 once the device reports ready and -6 when activating.
     */
    public final int STATE_INVALID = -1;
    public final int STATE_CONNECTED_CARE = -2;
    public final int STATE_ERROR = -4;
    public final int STATE_ABORTED = -5;
    public final int STATE_ACTIVATING = -6;
    public final int STATE_RESET = -7;

    /**
     * The private states reuse the public values. STATE_CONNECTING is -1 (STATE_INVALID),
     * STATE_CONNECTED is -2, STATE_DISCONNECTING is -4 (STATE_ERROR) and STATE_TRANSFER_ERROR is
     * -5 (STATE_ABORTED), so a listener sees only the public number. STATE_DISCONNECTED is 0 and
     * is only stored, never broadcast.
     */
    private final int STATE_DISCONNECTED = 0;
    private final int STATE_CONNECTING = STATE_INVALID;
    private final int STATE_CONNECTED = STATE_CONNECTED_CARE;
    private final int STATE_CONNECTED_IDLE = -3;
    private final int STATE_DISCONNECTING = STATE_ERROR;
    private final int STATE_TRANSFER_ERROR = STATE_ABORTED;

    /**
     * Read only by the disconnect check at the end of onReceive, which stays silent while this
     * equals STATE_ACTIVATING. Every other write just records the step reached.
     */
    private int mConnectionState;

    /**
     * The type string from the start intent. It picks both the connection object in onStartCommand
     * and the stored DeviceInfo in sendPairingInfo, so both chains must list the same six strings.
     */
    private String deviceType;

    private final int PACKET_SIZE = 20; // packet 大小=20byte (16+ opcode (1byte) + command(1byte) + sat(2byte))
    /**
     * Size of the read buffer in uploadFirmwareImage; the last chunk of an image may be shorter.
     */
    private final int CHUNK_SIZE = 16; // 每次讀檔資料大小=16byte
    /**
     * Sent to the device by sendPacketNotification and compared with packetsSent after each
     * confirmed write, so sending pauses after every 10 chunks. A value of 0 or less turns the
     * pause off, and chunks then go out until bytesSent reaches imageSize.
     */
    private int packetNotificationNumber = 10; // while packet of number == 10 send notification

    // op code 格式
    private final int OP_CODE_START = 0x01; // opcode = 1
    /**
     * OP_CODE_START and OP_CODE_INIT appear only in log text; the frames themselves come from
     * CareCommands.
     */
    private final int OP_CODE_INIT = 0x02; // opcode = 2
    private final int OP_CODE_DATA = 0x01; // opcode = 1

    /**
     * Posted once in startConnection. It is cancelled when a frame starting with 2 arrives or when
     * any error is broadcast; otherwise it reports ERROR_DISCONNECTED after 30 s.
     */
    private int connectTimeoutMs = 30000; //ms
    /**
     * Posted after each DFU command or data write and removed when a reply or a write confirmation
     * arrives; 3 s without one reports ERROR_DISCONNECTED. activateAndReset posts none.
     */
    private int responseTimeoutMs = 3000; // ms

    /**
     * The second reader over the image, which uploadFirmwareImage reads chunk by chunk. It stays
     * null if opening failed, and onDestroy closes it.
     */
    private HexFileReader hexFile;
    /**
     * Set by the parse pass. It is the divisor of the progress percentage and the bound in the end
     * test on bytesSent, and it is sent with imageCrc in the init parameters.
     */
    private int imageSize; // in bytes
    private int imageCrc;
    /**
     * Connection object of the chosen device type, taken from that class's static info; every
     * command and the connect call go through it.
     */
    private FindPhoneConnection bleDevice;

    // Data
    private int bytesSent;
    /**
     * bytesSent counts confirmed payload bytes of the whole image. packetsSent counts writes since
     * the last pause and is reset to 0 when the device's 13574 report lets the upload go on.
     */
    private int packetsSent;


    /**
     * Created on the main looper in initialize. It is null until the first start command, which is
     * why onDestroy and broadcastError check it.
     */
    private Handler mHandler = null;

    /**
     * Runs 30 s after connecting began unless cancelled. The error broadcast it makes also removes
     * both runnables.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(connectTimeoutRunnable);
            // 連線失敗
            mConnectionState = STATE_DISCONNECTED;
            broadcastProgressOrError(ERROR_DISCONNECTED);
        }
    };

    /**
     * Fires when a command or data write gets no answer within responseTimeoutMs. It resets the
     * state and reports the same code as a lost link.
     */
    private Runnable responseTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(responseTimeoutRunnable);
            mConnectionState = STATE_DISCONNECTED;
            broadcastProgressOrError(ERROR_DISCONNECTED);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering these
        // actions to this receiver. Older versions take only senders holding this app's signature
        // permission, as the app itself does.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadcastReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, createIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Flag in shared app state; it is true from creation until onDestroy clears it.
        AppState.isDfuRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops reply handling first; the timers and the reader are released next, and an
        // IOException on close is ignored.
        ContractHelper.unregisterReceiver(this, broadcastReceiver);
        if (mHandler != null) {
            mHandler.removeCallbacks(connectTimeoutRunnable);
            mHandler.removeCallbacks(responseTimeoutRunnable);
        }
        try {
            // hexFile stays null when the image could not be opened, hence the check.
            if (hexFile != null)
                hexFile.close();
        } catch (IOException ignored) {
        }
        AppState.isDfuRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound: returning null refuses binding, and the update
        // is driven from onStartCommand.
        return null;
    }

    /**
     * Four actions for each of the six device types: disconnect, failed service discovery,
     * incoming data and confirmed write. onReceive compares them ignoring case.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_X");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_X");

        intentFilter.addAction("ACTION_DISCONNECT_CARE_X_HR");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_X_HR");

        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xe");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xe");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xe");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_Xe");

        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xc");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xc");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xc");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_Xc");

        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xu");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xu");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xu");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_Xu");

        intentFilter.addAction("ACTION_DISCONNECT_CARE_Xz");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xz");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_Xz");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_Xz");
        return intentFilter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Handler must exist before startConnection posts the connect timeout.
        initialize();
        // An unknown type leaves bleDevice as it was. sendPairingInfo then finds no DeviceInfo and
        // sends nothing, and the connect timeout reports ERROR_DISCONNECTED after 30 s.
        deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE);
        if (deviceType.equals("MelriDor_CAREX")) {
            bleDevice = CareXConnection.info;
        } else if (deviceType.equals("MelriDor_CAREXPlusHR")) {
            bleDevice = CareXHrConnection.info;
        } else if (deviceType.equals("MelriDor_CAREXe")) {
            bleDevice = CareXeDevice.info;
        } else if (deviceType.equals("MelriDor_CAREXc")) {
            bleDevice = CareXcConnection.info;
        } else if (deviceType.equals("MelriDor_CAREXu")) {
            bleDevice = CareXuDevice.info;
        } else if (deviceType.equals("MelriDor_CAREXz")) {
            bleDevice = CareXzDevice.info;
        }
        // The address is only logged; the connection uses the MAC address stored in the bound
        // DeviceInfo.
        final String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        // Reset on each start, so a STATE_ACTIVATING left by an earlier run does not silence the
        // disconnect check of a new one.
        mConnectionState = STATE_DISCONNECTED;
        // The image is opened before connecting, so imageSize and imageCrc are set before the init
        // parameters are sent. An image that can't be read has been reported and is not sent.
        if (!openImageFile(filePath)) return START_NOT_STICKY;
        startConnection();
        log("deviceAddress: " + deviceAddress + ", filePath: " + filePath);
        // With START_NOT_STICKY, a service killed with its process is not restarted with a null
        // intent, so an update never resumes on its own.
        return START_NOT_STICKY;
    }

    // 初始化 Service
    private void initialize() {
        // Created once and reused by later start commands, so callbacks posted earlier can still
        // be removed.
        if (mHandler == null) mHandler = new Handler(getMainLooper());
    }

    // 解析 HEX 檔案，取得 檔案Size 、 Crc 、 Log資訊
    private boolean openImageFile(final String filePath) {
        // Makes two passes over the file. The first reader parses it for imageSize and imageCrc,
        // and the second is kept for streaming chunks. Each failure is logged and broadcast as an
        // error code, and the method returns false.
        try {
            // Open the file and calculate its size and CRC
            HexFileReader oHexFile = openHexFile(filePath);
            try {
                oHexFile.parse();
                imageSize = oHexFile.getImageSize();
                imageCrc = oHexFile.getCrc();
            } finally {
                // Closed in finally, so the parsing reader is released even when parse throws. The
                // fresh reader opened next is the one uploadFirmwareImage reads from.
                oHexFile.close();
            }
            //  Open the hex file again
            hexFile = openHexFile(filePath);
            log("Image file opened (" + imageSize + " bytes)");
            return true;
        } catch (final FileNotFoundException e) {
            log("An exception occurred while opening file: " + e);
            broadcastError(ERROR_FILE_NOT_FOUND);
        } catch (final HexFormatException e) {
            log(".hex validation failed: " + e);
            broadcastError(ERROR_FILE_INVALID);
        } catch (final IOException e) {
            log("An exception occurred while calculating file size: " + e);
            broadcastError(ERROR_FILE_INVALID);
        }
        return false;
    }

    /**
     * Opens the HEX file with given file path
     *
     * @param filePath path to the file to be opened
     * @return the opened input stream
     * @throws java.io.FileNotFoundException thrown if the file was not found
     */
    private HexFileReader openHexFile(final String filePath) throws FileNotFoundException {
        // FileInputStream throws FileNotFoundException when the path is missing or cannot be
        // opened for reading.
        return new HexFileReader(new FileInputStream(filePath));
    }

    // 連接
    private void startConnection() {
        // Broadcasts -1 as progress, arms the 30 s connect timeout, then asks the bound device to
        // connect. The timeout is armed before sendPairingInfo, so every early return there still
        // ends in an error.
        mConnectionState = STATE_CONNECTING;
        broadcastProgressOrError(STATE_CONNECTING);
        mHandler.postDelayed(connectTimeoutRunnable, connectTimeoutMs);
        sendPairingInfo();
    }

    // Connect to the bound device using its stored pairing info
    private void sendPairingInfo() {
        // Looks up the bound device by type and reads pairCode and pairTime from its stored JSON.
        // It then builds a 10-byte frame for connect: bytes 0 and 1 are 1, bytes 2 to 5 hold the
        // time and bytes 6 to 9 the four code digits. Any missing piece makes it return without
        // connecting.
        DeviceInfo bindDevice = null;
        if (deviceType.equals("MelriDor_CAREX")) {
            bindDevice = ContractHelper.getInstance(this).getDeviceInfo("MelriDor_CAREX");
        } else if (deviceType.equals("MelriDor_CAREXPlusHR")) {
            bindDevice = ContractHelper.getInstance(this).getDeviceInfo("MelriDor_CAREXPlusHR");
        } else if (deviceType.equals("MelriDor_CAREXe")) {
            bindDevice = ContractHelper.getInstance(this).getDeviceInfo("MelriDor_CAREXe");
        } else if (deviceType.equals("MelriDor_CAREXc")) {
            bindDevice = ContractHelper.getInstance(this).getDeviceInfo("MelriDor_CAREXc");
        } else if (deviceType.equals("MelriDor_CAREXu")) {
            bindDevice = ContractHelper.getInstance(this).getDeviceInfo("MelriDor_CAREXu");
        } else if (deviceType.equals("MelriDor_CAREXz")) {
            bindDevice = ContractHelper.getInstance(this).getDeviceInfo("MelriDor_CAREXz");
        }
        // No bound device of this type: nothing is sent, and the connect timeout ends the run.
        if (bindDevice == null) return;
        JSONObject jsonObject = null;
        // A malformed JSON string is swallowed. jsonObject stays null, and the empty defaults
        // below make the method return.
        try {
            jsonObject = new JSONObject(bindDevice.getDeviceJson());
        } catch (JSONException e) {
        }

        String pairCode = "";
        String pairTime = "";
        if (jsonObject != null) {
            // optString returns an empty string for a missing key, so absent fields fail the check
            // below.
            pairCode = jsonObject.optString("pairCode");
            pairTime = jsonObject.optString("pairTime");
        }
        // pairCode needs exactly four characters, one per digit byte, and pairTime must be
        // non-empty to be parsed.
        if (pairCode.length() != 4 || pairTime.length() == 0) return;

        byte[] cmds = new byte[10];
        cmds[0] = (byte) 0x01;
        cmds[1] = (byte) 0x01;

        // pairTime is parsed as a decimal int and written in little-endian order from index 2,
        // ahead of the code at index 6. For 258 (0x102) the bytes are 02 01 00 00.
        byte[] time = ContractHelper.toIntBytes(Integer.parseInt(pairTime), ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < time.length; i++) cmds[2 + i] = time[i];

        if (pairCode.length() != 4) return;
        // Each character is parsed as one decimal digit and stored as its value, not its character
        // code: pairCode 0917 gives 0, 9, 1, 7.
        cmds[6] = (byte) Integer.parseInt(pairCode.substring(0, 1));
        cmds[7] = (byte) Integer.parseInt(pairCode.substring(1, 2));
        cmds[8] = (byte) Integer.parseInt(pairCode.substring(2, 3));
        cmds[9] = (byte) Integer.parseInt(pairCode.substring(3, 4));
        bleDevice.setContext(this);
        bleDevice.cancelScan();
        // Queued commands are dropped so the DFU commands sent later are not preceded by leftovers
        // on this shared connection object.
        bleDevice.clearPendingCommands();
        // When the device is already connected, nothing is written here and the connect timeout
        // keeps running.
        if (!bleDevice.isConnected()) {
            bleDevice.prepareConnection();
            bleDevice.connect(bindDevice.getMacAddress(), cmds);
            bleDevice.setAutoReconnect(true, true);
        }
    }


    /**
     * Needs at least five bytes, since it reads indexes 2 to 4. The error broadcast cancels both
     * timeouts and no further command is sent, so the update stops here.
     */
    private void reportUnexpectedResponse(final byte[] data) {
        log("responseCode = " + (data[2] & 0xFF) + ", requestOpCode = " + (data[3] & 0xFF) + ", responseValue = " + (data[4] & 0xFF));
        broadcastProgressOrError(ERROR_UNEXPECTED_RESPONSE);
    }

    // 傳送初始封包
    private void sendDfuStart() {
        // Each send method removes the pending reply timeout, writes one command and posts a new
        // timeout, so at most one response timer is pending.
        mHandler.removeCallbacks(responseTimeoutRunnable);
        bleDevice.writeCommand(CareCommands.dfuStart(bleDevice.getDeviceType()));
        log("sent DFU Start (Op Code " + OP_CODE_START + ")");
        mHandler.postDelayed(responseTimeoutRunnable, responseTimeoutMs);
    }

    // 傳送Init封包
    private void sendInitParameters() {
        mHandler.removeCallbacks(responseTimeoutRunnable);
        // imageSize and imageCrc come from openImageFile, which runs before connecting.
        bleDevice.writeCommand(CareCommands.dfuInitParameters(bleDevice.getDeviceType(), imageSize, imageCrc));
        log("sent DFU init Parameter (Op Code = " + OP_CODE_INIT + ")");
        mHandler.postDelayed(responseTimeoutRunnable, responseTimeoutMs);
    }

    // 傳送Packet封包
    private void sendPacketNotification() {
        mHandler.removeCallbacks(responseTimeoutRunnable);
        // Tells the device the pause interval; the same packetNotificationNumber drives the pause
        // check in the write handler.
        bleDevice.writeCommand(CareCommands.dfuPacketNotification(bleDevice.getDeviceType(), packetNotificationNumber));
        log("sent DFU Set Packet Notification Number (Op Code = " + 3 + ")");
        mHandler.postDelayed(responseTimeoutRunnable, responseTimeoutMs);
    }

    // 更新韌體封包
    private void uploadFirmwareImage() {
        // Sends the next chunk of up to CHUNK_SIZE bytes, reports progress from bytes already
        // confirmed and arms the reply timeout. The next call comes from the write confirmation
        // or, after a pause, from the device's 13574 report.
        try {
            mHandler.removeCallbacks(responseTimeoutRunnable);
            byte[] buffer = new byte[CHUNK_SIZE];
            // readPacket fills buffer and returns how many bytes it placed.
            final int size = hexFile.readPacket(buffer);
            byte[] packet;
            // A short final chunk is copied into an exact-size array so only real bytes are sent.
            // An image of 100 bytes ends with a 4-byte chunk after six chunks of 16.
            if (buffer.length != size) {
                packet = new byte[size];
                System.arraycopy(buffer, 0, packet, 0, size);
            } else {
                packet = buffer;
            }
            bleDevice.writeCommand(CareCommands.dfuData(bleDevice.getDeviceType(), packet));
            log("uploadFirmwareImage() : size = " + size + ", [] = " + bytesToHex(packet));
            // bytesSent does not yet include this chunk, so the first call reports 0% and each
            // percentage lags one chunk.
            updateProgress();
            mHandler.postDelayed(responseTimeoutRunnable, responseTimeoutMs);
        } catch (HexFormatException e) {
            e.printStackTrace();
            log("Invalid HEX file");
            broadcastError(ERROR_HEX_INVALID);
        } catch (IOException e) {
            e.printStackTrace();
            log("Error while reading the input stream");
            broadcastError(ERROR_FILE_IO);
        }
    }

    // 驗證韌體
    private void validateFirmware() {
        // Called on a 13574 report whose data[2] is 1. A successful 13572 reply then leads to
        // activateAndReset.
        mHandler.removeCallbacks(responseTimeoutRunnable);
        // The device has confirmed the whole image, so this broadcasts 100.
        updateProgress();
        bleDevice.writeCommand(CareCommands.dfuValidate(bleDevice.getDeviceType()));
        log("sent DFU Validate Firmware (Op Code = " + 4 + ")");
        mHandler.postDelayed(responseTimeoutRunnable, responseTimeoutMs);
    }

    // 燒錄並重開
    private void activateAndReset() {
        mHandler.removeCallbacks(responseTimeoutRunnable);
        // Set before the write so that the disconnect check in onReceive does not report the link
        // loss after the reset. No reply timeout is posted for this last command.
        mConnectionState = STATE_ACTIVATING;
        bleDevice.writeCommand(CareCommands.dfuActivateAndReset(bleDevice.getDeviceType()));
        log("sent DFU Activate and Reset (Op Code = " + 5 + ")");
        // Sends -6 on BROADCAST_PROGRESS.
        broadcastProgressOrError(STATE_ACTIVATING);
    }

    /**
     * Starts at -1, so the first percentage, even 0, differs from it and is broadcast.
     */
    private int lastProgress = -1;
    private void updateProgress() {
        // Uses float division: 48 of 200 bytes gives 24. With imageSize 0 no exception is thrown;
        // 0/0 is NaN, which casts to 0.
        final int progress = (int) (100.0f * bytesSent / imageSize);
        // Only changes are broadcast, so 16-byte steps through a large image send each percentage
        // once.
        if (lastProgress != progress) {
            lastProgress = progress;
            broadcastProgressOrError(progress);
        }
    }

    /**
     * Splits one int channel in two. Values below 0x100, including the negative states, go out as
     * progress; 0x100 and above go out as an error with the 0x400 bit cleared.
     */
    private void broadcastProgressOrError(final int progress) {
        // Send message with absolute progress indicator
        if (progress < 0x100) {
            broadcastProgress(progress);
        } else {
            broadcastError(progress & ~ERROR_RECOVERABLE_FLAG);
        }
    }

    private void broadcastProgress(final int progress) {
        final Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_DATA, progress);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(final int error) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        // The flag is cleared again here, so callers such as openImageFile need not clear it.
        intent.putExtra(EXTRA_DATA, error & ~ERROR_RECOVERABLE_FLAG);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Every error stops both timers, so no second error follows from a timeout.
        if (mHandler != null) {
            mHandler.removeCallbacks(connectTimeoutRunnable);
            mHandler.removeCallbacks(responseTimeoutRunnable);
        }
    }

    /**
     * Upper-case digits, indexed by a 4-bit value.
     */
    protected final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private String bytesToHex(final byte[] data) {
        final char[] hex = new char[2 * data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns a signed byte into 0 to 255; without it, -1 >>> 4 would give
            // an index far beyond 15.
            int value = data[i] & 0xff;
            // High nibble first: 0x3A gives 3 then A, so a 16-byte chunk logs as 32 characters.
            hex[2 * i] = HEX_DIGITS[value >>> 4];
            hex[2 * i + 1] = HEX_DIGITS[value & 0xf];
        }
        return new String(hex);
    }

    /**
     * Dispatches replies from the six device connections. Data frames carry the raw bytes under
     * RECEIVE_RAW_DATA and a type value under Receive_Care_Type. Disconnect and discovery failures
     * only set bDisconnected, which is handled after the chain.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean bDisconnected = false;
            // The CARE_X branches come first; the five other device types repeat the same handling
            // with their own action suffix.
            if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_X")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_X")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_X")) { // 傳遞中
                /* 嘿 護好有資料了喲 */
                final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                /*  處理正確事件 */
                switch(data[0]) {
                    // A frame starting with 2 cancels the connect timeout and records the
                    // connected state; it sends nothing.
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutRunnable);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    // A frame starting with 14 whose third byte is 1 starts the DFU: listeners get
                    // -2, then the start command goes out. Any other third byte is ignored.
                    case 14:
                        if (data[2] == 1) {
                            broadcastProgressOrError(STATE_CONNECTED);
                            sendDfuStart();
                            // 開始更新狀態
                        }
                        break;
                }
                /* 另外可用來識別各種事件 */
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    // The type switch runs after the first-byte switch on the same frame. Each
                    // success case needs data[2] and data[4] to equal 1 and sends the next
                    // command; anything else is reported as an unexpected response. Success here
                    // moves on to the init parameters.
                    case 13569:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendInitParameters();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;

                    // Success here moves on to setting the pause interval.
                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendPacketNotification();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            // Both counters start at zero before the first chunk, so a repeated
                            // run on the same service instance counts from the beginning.
                            bytesSent = 0;
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    // Success here triggers activate and reset.
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            activateAndReset();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    // Has two success outcomes. When data[2] is 1 the firmware is validated; when
                    // data[2] is 2 and data[4] is 1, packetsSent is cleared and the next chunk is
                    // sent.
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            validateFirmware();
                        } else if(data[2] == 2 && data[4] == 1) {
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_X")) {
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    // A confirmed data write. The echoed frame minus its 4 header bytes is the
                    // payload, so a full chunk in a 20-byte frame adds 16 to bytesSent.
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        bytesSent += data.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        // Reaching imageSize ends sending: with 100 bytes in 16-byte chunks, the
                        // seventh write brings bytesSent to 100.
                        final boolean lastBytePacketSent = bytesSent >= imageSize;
                        // True on exactly the tenth write since the last reset. With a 200-byte
                        // image the first pause comes at bytesSent 160, and packetsSent resets
                        // only on the 13574 report.
                        final boolean notifyPacketSent = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        // With neither limit hit, the next chunk goes out right away. Otherwise
                        // nothing is sent and no reply timer is posted, and the next step comes
                        // from a 13574 report.
                        if(!notifyPacketSent && !lastBytePacketSent) {
                            uploadFirmwareImage();
                        }
                        //  notifyPacketSent : 輪到是否需要使用Packet Notification 了嗎
                        //  lastBytePacketSent : 最後一個Data也送完了嗎？ (檔案內容)
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_X_HR")) {
                // As for CARE_X, this only flags the loss; the report is made once after the
                // chain.
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_X_HR")) {
                // The CARE_X_HR, Xe, Xc, Xu and Xz data branches match CARE_X step for step, so a
                // change to the DFU sequence must be made in all six.
                final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                /*  處理正確事件 */
                switch(data[0]) {
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutRunnable);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    case 14:
                        if (data[2] == 1) {
                            broadcastProgressOrError(STATE_CONNECTED);
                            sendDfuStart();
                            // 開始更新狀態
                        }
                        break;
                }
                /* 另外可用來識別各種事件 */
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13569:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendInitParameters();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;

                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendPacketNotification();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            bytesSent = 0;
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            activateAndReset();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            validateFirmware();
                        } else if(data[2] == 2 && data[4] == 1) {
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_X_HR")) {
                // Write confirmation for CARE_X_HR, handled like the CARE_X one. bytesSent and
                // packetsSent are single fields, shared by whichever type is running.
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        bytesSent += data.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        final boolean lastBytePacketSent = bytesSent >= imageSize;
                        final boolean notifyPacketSent = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        if(!notifyPacketSent && !lastBytePacketSent) {
                            uploadFirmwareImage();
                        }
                        //  notifyPacketSent : 輪到是否需要使用Packet Notification 了嗎
                        //  lastBytePacketSent : 最後一個Data也送完了嗎？ (檔案內容)
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_Xe")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xe")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_Xe")) {
                // data is read without a null check, so every frame on this action must carry
                // RECEIVE_RAW_DATA, with at least five bytes for the type cases.
                final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                /*  處理正確事件 */
                switch(data[0]) {
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutRunnable);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    case 14:
                        if (data[2] == 1) {
                            broadcastProgressOrError(STATE_CONNECTED);
                            sendDfuStart();
                            // 開始更新狀態
                        }
                        break;
                }
                /* 另外可用來識別各種事件 */
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13569:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendInitParameters();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;

                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendPacketNotification();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            bytesSent = 0;
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            activateAndReset();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            validateFirmware();
                        } else if(data[2] == 2 && data[4] == 1) {
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_Xe")) {
                // Xe write confirmation; types other than 13318 are ignored.
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        bytesSent += data.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        final boolean lastBytePacketSent = bytesSent >= imageSize;
                        final boolean notifyPacketSent = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        if(!notifyPacketSent && !lastBytePacketSent) {
                            uploadFirmwareImage();
                        }
                        //  notifyPacketSent : 輪到是否需要使用Packet Notification 了嗎
                        //  lastBytePacketSent : 最後一個Data也送完了嗎？ (檔案內容)
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_Xc")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xc")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_Xc")) {
                // Xc data branch: frames starting with 2 or 14 are handled before the type switch,
                // as for CARE_X.
                final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                /*  處理正確事件 */
                switch(data[0]) {
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutRunnable);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    case 14:
                        if (data[2] == 1) {
                            broadcastProgressOrError(STATE_CONNECTED);
                            sendDfuStart();
                            // 開始更新狀態
                        }
                        break;                }
                /* 另外可用來識別各種事件 */
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13569:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendInitParameters();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;

                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendPacketNotification();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            bytesSent = 0;
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            activateAndReset();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            validateFirmware();
                        } else if(data[2] == 2 && data[4] == 1) {
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_Xc")) {
                // Xc write confirmation, with the same pause and end tests.
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        bytesSent += data.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        final boolean lastBytePacketSent = bytesSent >= imageSize;
                        final boolean notifyPacketSent = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        if(!notifyPacketSent && !lastBytePacketSent) {
                            uploadFirmwareImage();
                        }
                        //  notifyPacketSent : 輪到是否需要使用Packet Notification 了嗎
                        //  lastBytePacketSent : 最後一個Data也送完了嗎？ (檔案內容)
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_Xu")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xu")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_Xu")) {
                // Xu data branch, with the same step order: start, init, pause interval, chunks,
                // validate, activate.
                final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                /*  處理正確事件 */
                switch(data[0]) {
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutRunnable);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    case 14:
                        if (data[2] == 1) {
                            broadcastProgressOrError(STATE_CONNECTED);
                            sendDfuStart();
                            // 開始更新狀態
                        }
                        break;                }
                /* 另外可用來識別各種事件 */
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13569:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendInitParameters();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;

                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendPacketNotification();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            bytesSent = 0;
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            activateAndReset();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            validateFirmware();
                        } else if(data[2] == 2 && data[4] == 1) {
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_Xu")) {
                // Xu write confirmation; only type 13318 advances the upload.
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        bytesSent += data.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        final boolean lastBytePacketSent = bytesSent >= imageSize;
                        final boolean notifyPacketSent = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        if(!notifyPacketSent && !lastBytePacketSent) {
                            uploadFirmwareImage();
                        }
                        //  notifyPacketSent : 輪到是否需要使用Packet Notification 了嗎
                        //  lastBytePacketSent : 最後一個Data也送完了嗎？ (檔案內容)
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_Xz")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_Xz")) {
                bDisconnected = true;
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_Xz")) {
                // Xz data branch, identical to CARE_X.
                final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                /*  處理正確事件 */
                switch(data[0]) {
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutRunnable);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    case 14:
                        if (data[2] == 1) {
                            broadcastProgressOrError(STATE_CONNECTED);
                            sendDfuStart();
                            // 開始更新狀態
                        }
                        break;                }
                /* 另外可用來識別各種事件 */
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13569:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendInitParameters();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;

                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            sendPacketNotification();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            bytesSent = 0;
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            activateAndReset();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        if(data[2] == 1 && data[4] == 1) {
                            validateFirmware();
                        } else if(data[2] == 2 && data[4] == 1) {
                            packetsSent = 0;
                            uploadFirmwareImage();
                        } else {
                            reportUnexpectedResponse(data);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_Xz")) {
                // Xz write confirmation, the last action in the chain. An unmatched action falls
                // through to the disconnect check with bDisconnected false.
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutRunnable);
                        final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        bytesSent += data.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        final boolean lastBytePacketSent = bytesSent >= imageSize;
                        final boolean notifyPacketSent = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        if(!notifyPacketSent && !lastBytePacketSent) {
                            uploadFirmwareImage();
                        }
                        //  notifyPacketSent : 輪到是否需要使用Packet Notification 了嗎
                        //  lastBytePacketSent : 最後一個Data也送完了嗎？ (檔案內容)
                        break;
                    default:
                        break;
                }
            }
            // Every disconnect or service-discovery failure is reported as ERROR_DISCONNECTED, at
            // any step before activate and reset; after it the device restarts and drops the link
            // as it should. That broadcast also cancels both timeouts.
            if (bDisconnected && mConnectionState != STATE_ACTIVATING) {
                // The state becomes 0, which is not STATE_ACTIVATING, so a further disconnect
                // action would be reported again.
                mConnectionState = STATE_DISCONNECTED;
                broadcastProgressOrError(ERROR_DISCONNECTED);
            }
        }
    };

    /**
     * Debug logs under the DfuService tag; each uploaded chunk is logged in hex.
     */
    private void log(String msg) {
        Log.d("DfuService", msg);
    }
}
