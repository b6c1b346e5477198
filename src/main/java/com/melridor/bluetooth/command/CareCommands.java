package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.device.FindPhoneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.customizeclass.DeviceController;

import java.util.Date;
import java.util.TimeZone;

/**
 * Commands for the Care bands. A frame is {op, session, payload...}: the band's own frames carry
 * the session in byte 1 (time request 02, version 0E, camera 36, message 54), and the register /
 * login code is {01} / {01 01 time code}. The handshake follows the watch family (WatchCommands
 * without its leading header byte):
 * <pre>
 * op  command                  answer
 * 05  sendPairConfirm
 * 07  initializeBand
 * 09  syncDateTime t0..t3      13 (int32 LE = (UTC ms + DST savings) / 1000)
 * 0B  getBatteryInfo           [level] on the battery characteristic
 * 0C  continueHandshake        (after a battery report)
 * 0D  sendFlagOn 01/Off 02     0E sess 01|02 len text (firmware version / serial)
 * 11  setUserInformation       12
 * 20  updateSettings           21
 * 30  findDevice start seconds repeat
 * 33  requestDfuMode
 * 34  DFU: {34 sess n op param[n]}, op 1 start, 2 init, 3 packet notification, 4 validate,
 *     5 activate and reset, 6 data; the band answers {35 sess status op value}
 * </pre>
 */
public class CareCommands {

    private static FindPhoneConnection connectionFor(DeviceType2 type) {
        switch (type) {
            case MelriDorCare:
                return CareConnection.info;
            case MelriDorCareX:
                return CareXConnection.info;
            case MelriDorCareXHR:
                return CareXHrConnection.info;
            case MelriDorCareXe:
                return CareXeDevice.info;
            case MelriDorCareXc:
                return CareXcConnection.info;
            case MelriDorCareXu:
                return CareXuDevice.info;
            case MelriDorCareXz:
                return CareXzDevice.info;
            default:
                return null;
        }
    }

    private static byte[] frame(DeviceType2 type, int op, byte... payload) {
        FindPhoneConnection connection = connectionFor(type);
        byte[] frame = new byte[2 + payload.length];
        frame[0] = (byte) op;
        frame[1] = connection == null ? 0 : connection.getSessionId();
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    private static void send(DeviceType2 type, int op, byte... payload) {
        FindPhoneConnection connection = connectionFor(type);
        if (connection != null) {
            connection.sendCommand(frame(type, op, payload));
        }
    }

    private static byte[] dfuFrame(DeviceType2 type, int op, byte... params) {
        byte[] body = new byte[2 + params.length];
        body[0] = (byte) params.length;
        body[1] = (byte) op;
        System.arraycopy(params, 0, body, 2, params.length);
        return frame(type, 0x34, body);
    }

    public static void sendPairConfirm(DeviceType2 type) {
        send(type, 0x05);
    }

    public static void initializeBand(DeviceType2 type) {
        send(type, 0x07);
    }

    public static void syncDateTime(DeviceType2 type) {
        Date now = new Date();
        long offset = 0;
        if (TimeZone.getDefault().inDaylightTime(now)) {
            offset = TimeZone.getDefault().getDSTSavings();
        }
        int unixTime = (int) ((now.getTime() + offset) / 1000);
        send(type, 0x09, (byte) unixTime, (byte) (unixTime >> 8), (byte) (unixTime >> 16), (byte) (unixTime >> 24));
    }

    public static void getBatteryInfo(DeviceType2 type) {
        send(type, 0x0B);
    }

    public static void continueHandshake(DeviceType2 type) {
        send(type, 0x0C);
    }

    /** Asks for the firmware version (answered by 0E/01). */
    public static void sendFlagOn(DeviceType2 type) {
        send(type, 0x0D, (byte) 0x01);
    }

    /** Asks for the serial number (answered by 0E/02). */
    public static void sendFlagOff(DeviceType2 type) {
        send(type, 0x0D, (byte) 0x02);
    }

    /**
     * Height in cm (1 byte), weight in 0.1 kg (int16 LE), birthday "yyyyMMdd" as year (int16 LE),
     * month, day, and the stride length in cm.
     */
    public static void setUserInformation(DeviceType2 type, float height, float weight, String birthday, int strideLength) {
        int year = Integer.parseInt(birthday.substring(0, 4));
        int month = Integer.parseInt(birthday.substring(4, 6));
        int day = Integer.parseInt(birthday.substring(6, 8));
        int weight10 = Math.round(weight * 10);
        send(type, 0x11, (byte) Math.round(height), (byte) weight10, (byte) (weight10 >> 8),
                (byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) strideLength);
    }

    /** Sends the band's stored settings (DeviceController.getSettingsPayload). */
    public static void updateSettings(DeviceType2 type) {
        send(type, 0x20, DeviceController.getSettingsPayload(AlarmScheduler.getAppContext(), type));
    }

    /** Makes the band vibrate for the given seconds (start false stops it). */
    public static void findDevice(DeviceType2 type, boolean start, int seconds, boolean repeat) {
        send(type, 0x30, (byte) (start ? 1 : 0), (byte) seconds, (byte) (repeat ? 1 : 0));
    }

    /** Restarts the band in its firmware-update mode. */
    public static void requestDfuMode(DeviceType2 type) {
        send(type, 0x33);
    }

    public static byte[] dfuStart(DeviceType2 type) {
        return dfuFrame(type, 0x01);
    }

    /** Image size (int32 LE) and CRC (int16 LE). */
    public static byte[] dfuInitParameters(DeviceType2 type, int imageSize, int imageCrc) {
        return dfuFrame(type, 0x02, (byte) imageSize, (byte) (imageSize >> 8), (byte) (imageSize >> 16),
                (byte) (imageSize >> 24), (byte) imageCrc, (byte) (imageCrc >> 8));
    }

    /** The band reports after every `number` data frames (int16 LE). */
    public static byte[] dfuPacketNotification(DeviceType2 type, int number) {
        return dfuFrame(type, 0x03, (byte) number, (byte) (number >> 8));
    }

    /** Up to 16 image bytes after the 4-byte header. */
    public static byte[] dfuData(DeviceType2 type, byte[] data) {
        return dfuFrame(type, 0x06, data);
    }

    public static byte[] dfuValidate(DeviceType2 type) {
        return dfuFrame(type, 0x04);
    }

    public static byte[] dfuActivateAndReset(DeviceType2 type) {
        return dfuFrame(type, 0x05);
    }
}
