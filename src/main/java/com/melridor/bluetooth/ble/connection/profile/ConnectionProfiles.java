package com.melridor.bluetooth.ble.connection.profile;

import android.content.Context;

import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;

/**
 * Gives every profile holder's connection the application context, as PairingManager does for one
 * model at a time: a connection that has no context yet gets it, is initialised and started. The
 * Application calls init(this) once in onCreate.
 */
public class ConnectionProfiles {

    public static void init(Context context) {
        GattConnectionBase[] connections = {
                CareConnection.info,
                CareXConnection.info,
                CareXHrConnection.info,
                CareXeDevice.info,
                CareXcConnection.info,
                CareXuDevice.info,
                CareXzDevice.info,
                CareOneConnection.info,
                CareWatchConnection.info,
                GoWatch820iDevice.info,
                GoWatch820iNotifyDevice.info,
                GoWatchXProDevice.info,
                GoWatchXPro2Device.info,
                GoWatch110iDevice.info,
                GoWatch110iPlusDevice.info,
                GoWatch790Device.info,
                SpovanPilotDevice.info,
                FitDevice.info,
                FitPlusDevice.info
        };
        for (GattConnectionBase connection : connections) {
            if (connection.getContext() == null) {
                connection.setApplicationContext(context);
                connection.initialize();
                connection.start();
            }
        }
    }
}
