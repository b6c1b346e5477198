/*
 * Removes one model's devices. unpair first drops the model's link, then finds every stored device
 * whose name equals the model's type name. For each of their MACs it removes the system bond and
 * deletes the database row, and last it tells the callback. The context comes from the activity,
 * or from the application context when the activity is null.
 */
package com.melridor.bluetooth.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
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
        // All MACs are collected before any is deleted, so deleteDevice never runs while the
        // device list is being walked.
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

        // A null callback, or one of any other type, fails instanceof and is not told.
        if (callback instanceof DeviceSetupCallbacks.SetupListener) {
            ((DeviceSetupCallbacks.SetupListener) callback).onComplete();
        }
    }

    private static void disconnect(DeviceType2 type) {
        // Care 2 HR is reached only through its vendor library, so unbind true drops its vendor
        // binding as well as the link.
        if (type == DeviceType2.MelriDorCare2HR) {
            BleConnectionHelper.disconnect(null, true);
        } else if (DeviceSetupTask.getConnection(type) != null) {
            DeviceSetupTask.getConnection(type).disconnect();
        }
    }

    private void removeBond(String mac) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        Set<BluetoothDevice> bonded = manager.getAdapter().getBondedDevices();
        // getBondedDevices can return null when the adapter is off, and a null mac would throw in
        // equalsIgnoreCase.
        if (bonded == null || mac == null) {
            return;
        }
        for (BluetoothDevice device : bonded) {
            if (mac.equalsIgnoreCase(device.getAddress())) {
                try {
                    // removeBond is a hidden BluetoothDevice method, so it is called by
                    // reflection. A failure is logged and the other bonds are still tried.
                    Method method = device.getClass().getMethod("removeBond", (Class[]) null);
                    method.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    Log.e("UnpairingManager", e.toString());
                }
            }
        }
    }
}
