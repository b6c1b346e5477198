package com.melridor.manager.callback;

import android.bluetooth.BluetoothDevice;

/**
 * The listeners of pairing a device and of writing its settings.
 */
public class DeviceSetupCallbacks {

    public interface PairingCallback {
        // The pair code the device showed, or "SYSTEM_PAIRING" when the system pairing was used.
        void onPairCode(String codeOrSystemPairing);

        void onPairingRequest(BluetoothDevice device);

        void onSystemPairing();

        void onError(int code, String message);
    }

    public interface SetupListener {
        void onComplete();

        void onProgress(String text);

        void onError(int code, String message);
    }
}
