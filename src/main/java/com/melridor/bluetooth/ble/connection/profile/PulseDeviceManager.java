/*
 * Runs one scan, connect and sync session with a device through the BT library classes, keeping
 * all of its state in static fields and reporting each step as an ActionNotifier broadcast.
 * startScan prepares the shared scanner and restartScan starts it, and the first device found is
 * then connected. The caller next sends commands such as sendUpdateTimestamp or
 * sendGetRecordsFrom, and their replies arrive in dataHandler. Receiving records stores them and
 * sends a set-current-user command. Deletion, timeouts and a failed connection end the session
 * through release, which nulls connection and scanner, so startScan must run again before the next
 * scan.
 */
package com.melridor.bluetooth.ble.connection.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.melridor.bluetooth.broadcast.ActionNotifier;
import com.hlmt.android.bt.BTConnection;
import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.BTScannerProvider;
import com.hlmt.android.bt.command.SetCurrentUserCommand;
import com.hlmt.android.bt.command.UpdateTimestampCommand;
import com.hlmt.android.bt.command.record.DeleteRecordsCommand;
import com.hlmt.android.bt.command.record.GetRecordsCommand;
import com.hlmt.android.bt.handler.CommandHandler;
import com.hlmt.android.bt.handler.ConnectionHandler;
import com.hlmt.android.bt.handler.ScanHandler;
import com.hlmt.android.bt.scan.BTScanner;
import com.hlmt.model.data.RecordInfo;
import com.hlmt.model.data.RecordSet;

import java.util.Vector;

public class PulseDeviceManager {
    /**
     * This is the context given to startScan. It is used for every broadcast and every new
     * BTConnection.
     */
    private static Context mContext;
    public static BTScanner scanner;
    public static BTConnection connection;
    /**
     * Holds the last record set delivered to onRecordsReceived. release does not clear it, so it
     * keeps the previous session's records until new ones arrive.
     */
    public static RecordSet records;
    /**
     * Built by onCurrentUserSet and replayed by retryPendingMessage.
     */
    private static Message pendingMessage;
    // Only the first device found in a scan is connected to
    private static boolean handlingDevice = false;
    /**
     * Once handlingDevice is set, every later find is ignored until restartScan clears it. The
     * connection is made with auto-reconnect off.
     */
    private final static ScanHandler scanCallback = new ScanHandler() {
        @Override
        public void onDeviceFound(BTInfo btInfo) {
            if (handlingDevice) {
                return;
            }
            handlingDevice = true;
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_GET_ONLINE_DEVICE", btInfo.getDeviceAddress());
            scanner.stopScan();
            connection = new BTConnection(btInfo, mContext);
            connection.setAutoReconnect(false);
            connection.setHandler(connectionCallback);
            connection.connect();
        }

        @Override
        public void onScanFinished() {

        }

        @Override
        public void onScanTimeout() {
            release();
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND", "Scan no match device");
        }
    };
    private final static ConnectionHandler connectionCallback = new ConnectionHandler() {
        @Override
        public void onConnected(BTInfo btInfo) {
            // onConnected can fire without a live link. That case is treated the same as finding
            // no device and tears the session down.
            if (connection != null && connection.isConnected()) {
                ActionNotifier.sendAction(mContext, "ACTION_PULSE_DEVICE_CONNECTED", btInfo.getDeviceAddress());
            } else {
                release();
                ActionNotifier.sendAction(mContext, "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND", "Scan no match device");
            }
        }

        @Override
        public void onConnectionLost(BTInfo btInfo) {
            // This only broadcasts; unlike the timeout handlers, it leaves connection and scanner
            // set.
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_DEVICE_CONNECTION_LOST", "DeviceConnectionLost");
        }
    };
    /**
     * Receives the replies to every command sent by the send methods. Each failure or timeout
     * releases the session and then broadcasts, while onError only broadcasts.
     */
    private final static CommandHandler dataHandler = new CommandHandler() {
        @Override
        public void onCurrentUserSet(BTInfo btInfo, int user) {
            // The message is built but not queued here. It waits in pendingMessage until
            // retryPendingMessage sends a copy.
            pendingMessage = obtainMessage(1968, 1, -1);
            Bundle data = new Bundle();
            data.putParcelable("BTInfo", btInfo);
            pendingMessage.setData(data);
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_SET_CURRENT_USER", btInfo.getDeviceAddress());
        }

        @Override
        public void onSetCurrentUserTimeout(BTInfo btInfo, int user) {
            release();
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_READ_DATA_TIMEOUT", "WRITE_COMMAND_TO_DEVICE_TIMEOUT:CommandSetDeviceCurrentUserTimeout");
        }

        @Override
        public void onDeleteRecordsFailed(BTInfo btInfo, int count) {
            release();
            // Failed and successful deletion broadcast the same SYNC_COMPLETE value, so listeners
            // cannot tell them apart.
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_DELETE_RECORDS", "SYNC_COMPLETE");
        }

        @Override
        public void onRecordsDeleted(BTInfo btInfo, int count) {
            release();
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_DELETE_RECORDS", "SYNC_COMPLETE");
        }

        @Override
        public void onReadRecordsTimeout(BTInfo btInfo) {
            release();
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_READ_DATA_TIMEOUT", "WRITE_COMMAND_TO_DEVICE_TIMEOUT:CommandGetRecordsTimeout");
        }


        @Override
        public void onTimestampUpdateTimeout(BTInfo btInfo) {
            release();
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_READ_DATA_TIMEOUT", "WRITE_COMMAND_TO_DEVICE_TIMEOUT:CommandUpdateDeviceTimestampTimeout");
        }

        @Override
        public void onTimestampUpdated(BTInfo btInfo) {
            // Queues message 1967, carrying the BTInfo, with no delay through dataHandler's own
            // sendMessageDelayed.
            Message msg = obtainMessage(1967, 1, -1);
            Bundle data = new Bundle();
            data.putParcelable("BTInfo", btInfo);
            msg.setData(data);
            sendMessageDelayed(msg, 0);
        }

        @Override
        public void onOtherMessage(Message message) {
            // The same message.what is reported as other-message while connected and as
            // connection-lost otherwise. For example, a message that arrives after release has
            // nulled connection is reported as lost.
            if (connection != null && connection.isConnected()) {
                ActionNotifier.sendActionCode(mContext, "ACTION_PULSE_HANDLE_OTHER_MESSAGE", message.what);
            } else {
                ActionNotifier.sendActionCode(mContext, "ACTION_PULSE_DEVICE_CONNECTION_LOST", message.what);
            }
        }

        @Override
        public void onError(String message) {
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_READ_DATA_ERROR", message);
        }

        @Override
        public void onRecordsReceived(BTInfo btInfo, RecordInfo recordInfo, RecordSet recordSet) {
            records = recordSet;
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_GET_DEVICE_ALL_RECORDS", "");
            sendSetCurrentUser(); // its ACTION_PULSE_SET_CURRENT_USER ends the pairing
        }
    };

    /**
     * This only configures the scanner; scanning starts with restartScan. If the provider's
     * scanner is still running after reset, its context, handler and target names are left as they
     * were.
     */
    public static void startScan(Context context) {
        mContext = context;
        scanner = BTScannerProvider.getScanner();
        scanner.reset();
        if (!scanner.isRunning()) {
            scanner.setContext(mContext);
            scanner.setHandler(scanCallback);

            Vector<String> names = new Vector<>();
            names.add("BT-BPM V125");
            scanner.setTargetNames(names);
        }
    }


    /**
     * Clears handlingDevice so the next find connects again. After release, scanner is null, so
     * calling this without a new startScan throws NullPointerException inside the try, and that is
     * broadcast as a read-data error.
     */
    public static void restartScan() {
        try {
            handlingDevice = false;
            scanner.startScan();
        } catch (Exception e) {
            ActionNotifier.sendAction(mContext, "ACTION_PULSE_READ_DATA_ERROR", e.toString());
        }
    }

    /**
     * Each field is null-checked, so repeated calls are harmless, and both fields end as null.
     * handlingDevice stays true, so finds are ignored until restartScan.
     */
    private static void release() {
        if (connection != null) connection.stop();
        if (scanner != null) {
            scanner.stopScan();
            scanner.reset();
        }
        connection = null;
        scanner = null;
    }

    /**
     * The send methods need a live connection: connection is null before the first find and after
     * release, and calling them then throws NullPointerException. Each command routes its reply to
     * dataHandler.
     */
    public static void sendUpdateTimestamp() {
        UpdateTimestampCommand command = new UpdateTimestampCommand();
        command.setCommandHandler(dataHandler);
        connection.send(command);
    }

    /**
     * id is passed unchanged to GetRecordsCommand, and the result arrives in onRecordsReceived or
     * onReadRecordsTimeout.
     */
    public static void sendGetRecordsFrom(int id) {
        GetRecordsCommand command = new GetRecordsCommand(id);
        command.setCommandHandler(dataHandler);
        connection.send(command);
    }

    public static void sendDeleteRecords() {
        DeleteRecordsCommand command = new DeleteRecordsCommand();
        command.setCommandHandler(dataHandler);
        connection.send(command);
    }

    /**
     * onRecordsReceived calls this. Its reply reaches onCurrentUserSet, or
     * onSetCurrentUserTimeout, which releases the session.
     */
    public static void sendSetCurrentUser() {
        SetCurrentUserCommand command = new SetCurrentUserCommand(0);
        command.setCommandHandler(dataHandler);
        connection.send(command);
    }

    /**
     * Needs a prior onCurrentUserSet. Until then pendingMessage is null. A copy is sent each time,
     * so the kept message is never queued or recycled and can be replayed again.
     */
    public static void retryPendingMessage() {
        dataHandler.sendMessageDelayed(Message.obtain(pendingMessage), 0);
    }
}
