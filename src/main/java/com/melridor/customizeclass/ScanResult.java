package com.melridor.customizeclass;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen during a pairing scan. The empty result has no device and an RSSI of -999, below
 * any real signal, so the strongest real result always replaces it.
 */
public class ScanResult {
    private BluetoothDevice device = null;
    private int rssi = -999;
    private boolean supportNotification = false;

    public ScanResult() {
    }

    public ScanResult(BluetoothDevice device, int rssi, boolean supportNotification) {
        this.device = device;
        this.rssi = rssi;
        this.supportNotification = supportNotification;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isSupportNotification() {
        return supportNotification;
    }
}
