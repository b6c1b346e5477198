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

    // Starts the handshake as the watch family does, with the time: 09 t0..t3 (int32 LE of
    // (UTC ms + DST savings) / 1000). The watch answers 13, then 0E 01 len version.
    public static void startHandshake(DeviceType2 type) {
        Date now = new Date();
        long offset = java.util.TimeZone.getDefault().inDaylightTime(now) ? java.util.TimeZone.getDefault().getDSTSavings() : 0;
        int t = (int) ((now.getTime() + offset) / 1000);
        sendRaw(type, new byte[]{9, (byte) (t & 255), (byte) ((t >> 8) & 255), (byte) ((t >> 16) & 255), (byte) ((t >> 24) & 255)});
    }

    // Asks for the firmware version: answered by 0E 01 len version.
    public static void sendFlagOn(DeviceType2 type) {
        sendRaw(type, new byte[]{13, 1});
    }

    // Asks for the serial number: answered by 0E 02 len serial.
    public static void getSerialNumber(DeviceType2 type) {
        sendRaw(type, new byte[]{13, 2});
    }
}
