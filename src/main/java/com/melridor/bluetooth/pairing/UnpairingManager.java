package com.melridor.bluetooth.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.ble.connection.profile.CareConnection;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareWatchConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.bluetooth.ble.connection.profile.FitPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch790Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iNotifyDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXProDevice;
import com.melridor.bluetooth.ble.connection.profile.SpovanPilotDevice;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.manager.callback.DeviceSetupCallbacks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Removes a paired device: its connection is dropped, its system bond removed and its rows deleted
 * from the database. PairingManager uses it for the other devices of the family a new one replaces.
 */
public class UnpairingManager {
    private final Context mContext;

    public UnpairingManager(Activity activity, DeviceType2 type) {
        mContext = activity != null ? activity : AlarmScheduler.getAppContext();
    }

    /**
     * @param type the model to remove
     * @param callback a DeviceSetupCallbacks.SetupListener told when it is done, or null
     */
    public void unpair(DeviceType2 type, Object callback) {
        disconnect(type);

        String typeName = ContractHelper.getDeviceTypeName(type);
        ArrayList<String> macs = new ArrayList<>();
        for (DeviceInfo device : ContractHelper.getInstance(mContext).getDevices()) {
            if (typeName.equals(device.getDeviceName())) {
                macs.add(device.getMacAddress());
            }
        }
        for (String mac : macs) {
            removeBond(mac);
            ContractHelper.getInstance(mContext).deleteDevice(mac);
        }

        if (callback instanceof DeviceSetupCallbacks.SetupListener) {
            ((DeviceSetupCallbacks.SetupListener) callback).onComplete();
        }
    }

    private static void disconnect(DeviceType2 type) {
        switch (type) {
            case MelriDorCare:
                CareConnection.info.disconnect();
                break;
            case MelriDorCareX:
                CareXConnection.info.disconnect();
                break;
            case MelriDorCareXHR:
                CareXHrConnection.info.disconnect();
                break;
            case MelriDorCareXe:
                CareXeDevice.info.disconnect();
                break;
            case MelriDorCareXc:
                CareXcConnection.info.disconnect();
                break;
            case MelriDorCareXu:
                CareXuDevice.info.disconnect();
                break;
            case MelriDorCareXz:
                CareXzDevice.info.disconnect();
                break;
            case MelriDorCareOne:
                CareOneConnection.info.disconnect();
                break;
            case MelriDorCare2HR:
                BleConnectionHelper.disconnect(null, true);
                break;
            case MelriDorFit:
                FitDevice.info.disconnect();
                break;
            case MelriDorFitPlus:
                FitPlusDevice.info.disconnect();
                break;
            case GoWatch820i:
                GoWatch820iDevice.info.disconnect();
                break;
            case GoWatch820iSupportNotification:
                GoWatch820iNotifyDevice.info.disconnect();
                break;
            case GoWatchXPRO:
                GoWatchXProDevice.info.disconnect();
                break;
            case GoWatchXPRO2:
                GoWatchXPro2Device.info.disconnect();
                break;
            case GoWatch110i:
                GoWatch110iDevice.info.disconnect();
                break;
            case GoWatch110iPlus:
                GoWatch110iPlusDevice.info.disconnect();
                break;
            case GoWatch790:
                GoWatch790Device.info.disconnect();
                break;
            case CareWatch:
                CareWatchConnection.info.disconnect();
                break;
            case SpovanPilot:
                SpovanPilotDevice.info.disconnect();
                break;
            default:
                break;
        }
    }

    /** removeBond is a hidden method of BluetoothDevice, so it is reached by reflection. */
    private void removeBond(String mac) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        Set<BluetoothDevice> bonded = manager.getAdapter().getBondedDevices();
        if (bonded == null || mac == null) {
            return;
        }
        for (BluetoothDevice device : bonded) {
            if (mac.equalsIgnoreCase(device.getAddress())) {
                try {
                    Method method = device.getClass().getMethod("removeBond", (Class[]) null);
                    method.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    Log.e("UnpairingManager", e.toString());
                }
            }
        }
    }
}
