/*
 * Handles a watch-style device over BaseConnection: on ready it reports Pairing and sends a
 * register code, then dispatches notifications from two characteristics. Battery data updates the
 * stored record and continues the handshake. Command data covers time sync and session id capture,
 * firmware version storage, segmented transfer acknowledgements, a remote camera trigger,
 * find-my-phone vibration and ringtone, and text message notifications. Queued packets in
 * pendingPackets leave as 20-byte segments from sendFirstSegment and sendNextSegment, each arming
 * a one-second timeout. A 0x2D ack advances sendOffset and sequenceIndex to the next segment, and
 * 0x14 drops the finished packet and starts the next. isHandshaking, sessionId, sendOffset,
 * sequenceIndex and pendingPackets are the state these handlers share.
 */
package com.melridor.bluetooth.ble.connection.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.melridor.bluetooth.ble.connection.base.BaseConnection;
import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.PendingPacket;
import com.melridor.account.DeviceInfo;
import com.melridor.fit.ncsist.R;
import com.melridor.service.GoFITGOLiFENotificationListenerService;
import com.melridor.ui.activity.RemoteCamera;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class FindPhoneConnection extends BaseConnection {

    /**
     * Row i holds i + 1 pairs of a 400 ms pause and a 600 ms vibration, so it lasts i + 1 seconds;
     * the row is chosen as findMyPhoneSecond - 1, so the default 3 selects row 2 and three
     * seconds, and the stored value must be 1 to 10 for a row to exist.
     */
    private final long[][] vibrationPatterns = new long[][]{
            new long[]{400, 600},
            new long[]{400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            new long[]{400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600}
    };

    public FindPhoneConnection(AppState.DeviceType2 deviceType, String name,
                                String fullUuid, String serviceKey,
                                String notifyKey, String writeKey, String disconnectAction,
                                String discoverFailedAction, String dataAvailableAction,
                                String batteryAction, String dataWriteAction, String rssiAction,
                                int code, String tag) {
        super(deviceType, name, fullUuid, serviceKey, notifyKey, writeKey, disconnectAction,
                discoverFailedAction, dataAvailableAction, batteryAction, dataWriteAction,
                rssiAction, code, tag);

        initTransferSizes();
    }

    /**
     * The first segment has a 5-byte header (marker, sessionId, segment byte, type, length) and 15
     * data bytes; later segments have a 3-byte header and 17 data bytes.
     */
    private void initTransferSizes() {
        firstHeaderSize = 5;    // 第一包的 Offset
        firstPayloadSize = 20 - firstHeaderSize;   // 第一包的後面 Offset

        nextHeaderSize = 3;    // 後續包的 Offset
        nextPayloadSize = 20 - nextHeaderSize;   // 後續包的後面 Offset
    }

    /**
     * Passed to ContractHelper.takePicture in the 0x36 handler, so each remote shot plays a click
     * sound and a 300 ms vibration on the phone.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT, 100f);
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
        }
    };

    @Override
    protected void onDeviceReady() {
        // Unlike a plain connection this reports Pairing rather than Connected, and raises
        // isHandshaking before the first command so the replies that follow are treated as part of
        // the handshake.
        pairingStarted = true;
        connectionState = ConnectionState.Pairing;
        notifyStateChanged();

        isHandshaking = true;
        sendInitialCommand();
    }

    @Override
    public void sendCommand(byte[] command) {
        // When writing isn't possible the command is dropped and a failure is reported for
        // deviceKey; nothing is queued for a retry.
        if (canWrite()) {
            writeCommand(command);
        } else {
            notifyConnectionFailure(deviceKey, null);
        }
    }

    private void sendInitialCommand() {
        // Sends the saved register code when it has at least one byte; otherwise the single byte
        // 1.
        byte[] defaultCode = {1};
        sendCommand(savedRegisterCode != null && savedRegisterCode.length != 0 ? savedRegisterCode : defaultCode);
    }

    @Override
    protected void sendFirstSegment() {
        // Each packet starts again at offset 0, and the 0x2D handler later moves sendOffset
        // forward.
        sendOffset = 0;

        if (!isSendCancelled()) {
            // Reads the head of pendingPackets without a size check, so callers must make sure the
            // queue holds a packet.
            PendingPacket pendingPacket = pendingPackets.get(0);
            byte[] segment = new byte[20];
            segment[0] = (byte) 0x2C;
            segment[1] = sessionId;
            segment[2] = AppState.computeSegmentByte(pendingPacket.getData(), firstPayloadSize, nextPayloadSize, sendOffset, sequenceIndex);
            segment[3] = (byte) pendingPacket.getType();
            // Type and length each get one byte, so only their low 8 bits are sent.
            segment[4] = (byte) pendingPacket.getLength();

            int updateIndex = 0;
            // Copies up to 15 data bytes and stops at the packet's end; for a 10-byte packet bytes
            // 5 to 14 are filled and bytes 15 to 19 stay zero.
            for (int i = firstHeaderSize; i < 20; i++) {
                updateIndex = sendOffset + i - firstHeaderSize;
                if (updateIndex >= pendingPacket.getLength()) {
                    break;
                }
                segment[i] = pendingPacket.getData()[updateIndex];
            }

            sendCommand(segment);

            // 啟動逾時機制
            timeoutHandler.postDelayed(timeoutRunnable, 1 * 1000);

        } else {
            // After a cancel nothing is written and the transfer is closed.
            finishSending();
        }
    }

    @Override
    protected void sendNextSegment() {
        log("incomingEventIndicationSupportPSTAck");
        // The timeout from the previous segment is removed before a new one is posted, so at most
        // one of them is pending.
        timeoutHandler.removeCallbacks(timeoutRunnable);

        lastSendTime = System.currentTimeMillis();

        if (pendingPackets.size() != 0) {
            if (!isSendCancelled()) {
                PendingPacket pendingPacket = pendingPackets.get(0);
                byte[] segment = new byte[20];
                segment[0] = (byte) 0x2C;
                segment[1] = sessionId;
                // Later segments carry no type or length; for a 40-byte packet the segment at
                // sendOffset 15 copies data[15..31], and the one at 32 copies data[32..39] and
                // leaves its last 9 bytes zero.
                segment[2] = AppState.computeSegmentByte(pendingPacket.getData(), firstPayloadSize, nextPayloadSize, sendOffset, sequenceIndex);

                for (int i = nextHeaderSize; i < 20; i++) {
                    int updateIndex = sendOffset + i - nextHeaderSize;
                    if (updateIndex >= pendingPacket.getLength()) {
                        break;
                    }
                    segment[i] = pendingPacket.getData()[updateIndex];
                }
                sendCommand(segment);

                // 啟動逾時機制
                timeoutHandler.postDelayed(timeoutRunnable, 1 * 1000);

            } else {
                finishSending();
            }
        } else {
            finishSending();
        }

    }

    @Override
    protected void onCharacteristicData(String uuid, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicData(uuid, characteristic);

        // characteristic 資料
        if (characteristic != null && characteristic.getValue().length != 0) {
            // Battery notifications and command notifications are handled apart; data from any
            // other characteristic gets only the base handling.
            if (uuid.equals(batteryUuid)) {
                try {
                    byte[] value = characteristic.getValue();

                    // The byte is read as signed, so raw values above 0x7F come out negative.
                    int batteryPower = value[0];

                    // 更新手錶的電量資訊
                    DeviceInfo deviceInfo = ContractHelper.getInstance(getContext()).getDeviceInfo(DEVICE_NAME);
                    // The JSON is parsed and written back unchanged; only the battery level field
                    // of the record changes here.
                    JSONObject deviceJson = new JSONObject(deviceInfo.getDeviceJson());
                    deviceInfo.setBatteryLevel(String.format(Locale.getDefault(), "%d", batteryPower));
                    deviceInfo.setDeviceJson(deviceJson.toString());

                    ContractHelper.getInstance(getContext()).updateDevice(deviceInfo, deviceInfo.getMacAddress());

                } catch (Exception exception) {
                } finally {
                    // In finally, so the handshake continues even when the record lookup or update
                    // throws.
                    CareCommands.continueHandshake(deviceType);
                }
            } else if (uuid.equals(commandReadUuid)) {
                byte[] data = characteristic.getValue();
                byte packetHeader = data[0];
                switch (packetHeader) {
                    case 0x02:  // 更新系統時間
                        // A time request may carry the session id in byte 1, and it is stored
                        // before the date and time sync is sent, so segments built after it use
                        // the new id.
                        onTimeRequest();
                        if (data.length > 1) {
                            sessionId = data[1];
                        }
                        CareCommands.syncDateTime(deviceType);
                        break;
                    // Ends the handshake; the session id is taken from byte 9 only when the reply
                    // has at least 10 bytes.
                    case 0x03:
                        isHandshaking = false;
                        if (data.length > 9) {
                            sessionId = data[9];
                        }
                        break;
                    case 0x0E:  // 回傳版本號碼
                        // Only the first version reply of a handshake is used, since the flag is
                        // cleared before parsing, even when that reply is malformed.
                        if (isHandshaking) {
                            isHandshaking = false;
                            // Layout: data[2] must be 1, data[3] is the text length L, and the
                            // text sits in data[4..3+L]; for {0x0E, x, 1, 3, '1', '.', '2'}, L = 3
                            // fits the 7 bytes and gives "1.2".
                            if (data.length > 3 && data[2] == 1 && data[3] >= 0 && data[3] <= data.length - 4) {
                                byte[] versionBytes = new byte[data[3]];
                                for (int i = 0; i < versionBytes.length; i++) {
                                    versionBytes[i] = data[3 + 1 + i];
                                }
                                String versionStr = "";
                                try {
                                    versionStr = new String(versionBytes, "UTF-8");
                                    DeviceInfo deviceInfo = null;
                                    // Keeps the first stored record with DEVICE_NAME and deletes
                                    // every later record with that name.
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
                                } catch (Exception ex) {
                                } finally {
                                    // In finally, so the version is also saved to the preferences
                                    // named after DEVICE_NAME when the record update fails;
                                    // versionStr stays empty if decoding threw, and only the two
                                    // listed device names are passed on to the listener service.
                                    getContext().getSharedPreferences(DEVICE_NAME, Context.MODE_PRIVATE).edit()
                                            .putString("firmwareVersion", versionStr)
                                            .apply();
                                    if (DEVICE_NAME.equals("MelriDor_CARE"))
                                        GoFITGOLiFENotificationListenerService.setCareFirmwareVersion(versionStr);
                                    else if (DEVICE_NAME.equals("MelriDor_CAREX"))
                                        GoFITGOLiFENotificationListenerService.setCareXFirmwareVersion(versionStr);
                                }
                            }
                        }
                        break;
                    case 0x13:  // 回應設定官方指令
                        // Answers the reply with the flag-on command, but only while a handshake
                        // is running.
                        if (isHandshaking) {
                            CareCommands.sendFlagOn(deviceType);
                        }
                        break;
                    case 0x17:
                        // Ends the handshake and reports Disconnected; this branch changes only
                        // these two state fields.
                        isHandshaking = false;
                        connectionState = ConnectionState.Disconnected;
                        notifyStateChanged();
                        break;
                    case 0x2D: // 分段確認，送出下一段
                        // A segment ack resets the retry count and cancels the timeout armed by
                        // the segment just sent.
                        retryCount = 0;
                        timeoutHandler.removeCallbacks(timeoutRunnable);

                        if (pendingPackets.size() != 0) {
                            // The first ack moves the offset from 0 to 15 and each later ack adds
                            // 17, giving 0, 15, 32, 49 for successive segments.
                            sendOffset = sendOffset == 0 ? firstPayloadSize : sendOffset + nextPayloadSize;
                            // The sequence index wraps to 0 once it reaches
                            // AppState.MAX_SEQUENCE_INDEX.
                            sequenceIndex = sequenceIndex >= AppState.MAX_SEQUENCE_INDEX ? 0 : sequenceIndex + 1;

                            // For a 40-byte packet the offsets 15 and 32 are below the length and
                            // send more segments; after the third ack the offset is 49, so the
                            // packet is dropped and the next queued one is started.
                            if (sendOffset < pendingPackets.get(0).getLength()) {
                                sendNextSegment();
                            } else {
                                if (pendingPackets.size() != 0) {
                                    pendingPackets.remove(0);
                                    if (pendingPackets.size() != 0) {
                                        sendNextPacket();
                                    }
                                }
                            }
                        } else {
                            // An ack that arrives with an empty queue only closes the transfer.
                            finishSending();
                        }
                        break;

                    case 0x14: // 封包完成，送出下一個
                        // A packet-complete reply drops the head packet whatever sendOffset is,
                        // and starts the next one if any remain; when the queue becomes empty
                        // here, finishSending isn't called.
                        retryCount = 0;
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        if (pendingPackets.size() != 0) {
                            pendingPackets.remove(0);
                        }
                        if (pendingPackets.size() != 0) {
                            sendNextPacket();
                        }
                        break;

                    case 0x36:  // 遠端控制拍照
                        // The event type is in byte 2, so at least three bytes and a context are
                        // needed.
                        if (data.length >= 3 && getContext() != null) {
                            int remoteCameraEventType = data[2];
                            switch (remoteCameraEventType) {
                                case 0x01:
                                    // With a camera already open the picture is taken at once;
                                    // otherwise the RemoteCamera screen is opened only when the
                                    // app is in the foreground and the screen is unlocked, and in
                                    // every other case, including an exception, a notification is
                                    // shown instead.
                                    if (ContractHelper.getCamera() != null) {
                                        ContractHelper.takePicture(shutterCallback, ContractHelper.picturePath);
                                    } else {
                                        try {
                                            if (AlarmScheduler.getAppContext() != null && ContractHelper.isAppInForeground(AlarmScheduler.getAppContext())
                                                    && !ContractHelper.isScreenLocked(AlarmScheduler.getAppContext())) {
                                                Intent startIntent = new Intent(getContext(), RemoteCamera.class);
                                                // A new-task flag is needed because the activity is
                                                // started from a context that isn't an activity.
                                                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                AlarmScheduler.getAppContext().startActivity(startIntent);
                                            } else {
                                                showCameraNotification();
                                            }
                                        } catch (Exception exception) {
                                            showCameraNotification();
                                        }
                                    }
                                    break;
                                case 0x02:  // 手機鈴聲響起
                                    // Vibrate

                                    if(getContext().getSharedPreferences("findMyPhone", Context.MODE_PRIVATE).getBoolean("findMyPhoneOnOff", true)) {
                                        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrationPatterns[getContext().getSharedPreferences("findMyPhone", Context.MODE_PRIVATE).getInt("findMyPhoneSecond", 3) - 1], -1);
                                        if (getContext().getSharedPreferences("findMyPhone", Context.MODE_PRIVATE).getBoolean("findMyPhoneSound", true)
                                                == true) {
                                            // Ringtone
                                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), notification);
                                            if (ringtone != null) ringtone.play();
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case 0x54:  // 手機留言功能
                        if (getContext() != null) {
                            try {
                                // Byte 0 is the header and byte 1 is skipped; the rest is decoded
                                // as UTF-8 text.
                                byte[] messageBytes = Arrays.copyOfRange(data, 2, data.length);
                                String message = new String(messageBytes, "UTF-8");

                                NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification.Builder builder = new Notification.Builder(getContext());
                                builder.setSmallIcon(R.drawable.connectcare_pic_battery);
                                builder.setContentTitle("MESSAGE BATTERY");
                                builder.setContentText(message);
                                builder.setAutoCancel(true);
                                builder.setOngoing(false);
                                // Tapping the notification opens the app's launch activity.
                                Intent intent = new Intent(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()));
                                builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, 0));
                                Notification notification = builder.build();
                                notification.priority = Notification.PRIORITY_DEFAULT;
                                // The fixed id 9487 means each new message replaces the previous
                                // notification rather than adding another.
                                mNotifyMgr.notify(9487, notification);
                            } catch (Exception exception) {
                            }
                        }
                        break;
                }
            }
        }
    }


    /**
     * Builds a back stack through RemoteCamera's parent, and uses 1025 as both the request code
     * and the notification id, so repeated triggers update a single notification;
     * FLAG_UPDATE_CURRENT keeps one PendingIntent.
     */
    private void showCameraNotification() {
        Intent resultIntent = new Intent(getContext().getApplicationContext(), RemoteCamera.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext().getApplicationContext());
        stackBuilder.addParentStack(RemoteCamera.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                1025,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(
                1025,
                new Notification.Builder(getContext().getApplicationContext())
                        .setSmallIcon(R.drawable.notification_icon_camera)
                        .setContentTitle(getContext().getString(R.string.GoFIT_AppName))
                        .setContentText(getContext().getString(R.string.String_Notification_Care_Shutter))
                        .setContentIntent(resultPendingIntent)
                        .build()
        );
    }

}
