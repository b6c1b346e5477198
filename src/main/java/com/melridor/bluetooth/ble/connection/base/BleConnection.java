package com.melridor.bluetooth.ble.connection.base;

/**
 * A link to one BLE device model. Disconnected: no link (or the device ended the session);
 * Connecting: link requested or services being discovered; Connected: ready for commands;
 * Pairing: ready, the pairing/login handshake is running.
 */
public interface BleConnection {

    enum ConnectionState {
        Disconnected,
        Connecting,
        Connected,
        Pairing
    }

    boolean connect(boolean autoReconnect, boolean scanFirst);

    void disconnect();

    boolean isConnected();
}
