package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.profile.GoWatch790Device;
import com.melridor.contract.AppState.DeviceType2;

import java.util.Date;

public class GoWatch790Commands {
    private static void sendRaw(DeviceType2 type, byte[] data) {
        switch (type) {
            case GoWatch790:
                GoWatch790Device.info.writeData(data);
                return;
            default:
                return;
        }
    }

    public static void syncUnixTime(DeviceType2 type) {
        int t = (int) (new Date().getTime() / 1000);
        sendRaw(type, new byte[0]);
    }

    public static void requestDeviceInfo(DeviceType2 type) {
        sendRaw(type, new byte[0]);
    }

    public static void requestSettings(DeviceType2 type) {
        sendRaw(type, new byte[0]);
    }

    public static void requestMode(DeviceType2 type) {
        sendRaw(type, new byte[0]);
    }

    public static void sendIntPair(DeviceType2 type, int a, int b) {
        sendRaw(type, new byte[0]);
    }

    public static void sendTriple(DeviceType2 type, int minutes, int a, int b) {
        sendRaw(type, new byte[0]);
    }
}
