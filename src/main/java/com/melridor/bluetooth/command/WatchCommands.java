/*
 * Builds command frames for watches whose connections keep a session id, and sends them through
 * sendWithHeader. sendWithHeader clears byte 0, stamps the matching device's current session id
 * into byte 2 and calls that device's sendCommand; types it does not list are dropped without
 * error. Byte 1 of each frame is the command code, any payload starts at byte 3, and numbers are
 * packed little-endian. Commands that take text run it through ContractHelper.parseAddress and
 * throw a ParseException instead of sending unless exactly four bytes come back. The session id is
 * read from the device on every send and is not stored here.
 */
package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.profile.CareWatchConnection;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iNotifyDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXProDevice;
import com.melridor.bluetooth.ble.connection.profile.SpovanPilotDevice;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;

import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class WatchCommands {
    // Byte 0 is always 0 and byte 2 is taken from the target device before writing.
    private static void sendWithHeader(DeviceType2 type, byte[] data) {
        // The caller's array is changed in place and must be at least three bytes long, since
        // index 2 is written for every listed type.
        data[0] = 0;
        switch (type) {
            case GoWatch820i:
                data[2] = GoWatch820iDevice.info.getSessionId();
                GoWatch820iDevice.info.sendCommand(data);
                return;
            case GoWatch820iSupportNotification:
                data[2] = GoWatch820iNotifyDevice.info.getSessionId();
                GoWatch820iNotifyDevice.info.sendCommand(data);
                return;
            case GoWatchXPRO:
                data[2] = GoWatchXProDevice.info.getSessionId();
                GoWatchXProDevice.info.sendCommand(data);
                return;
            case GoWatch110i:
                data[2] = GoWatch110iDevice.info.getSessionId();
                GoWatch110iDevice.info.sendCommand(data);
                return;
            case GoWatch110iPlus:
                data[2] = GoWatch110iPlusDevice.info.getSessionId();
                GoWatch110iPlusDevice.info.sendCommand(data);
                return;
            case CareWatch:
                data[2] = CareWatchConnection.info.getSessionId();
                CareWatchConnection.info.sendCommand(data);
                return;
            case SpovanPilot:
                data[2] = SpovanPilotDevice.info.getSessionId();
                SpovanPilotDevice.info.sendCommand(data);
                return;
            default:
                return;
        }
    }

    public static void requestSetup(DeviceType2 type) {
        // Request-only commands are three bytes: zero, the command code, and the session slot,
        // with no payload.
        byte[] buf = new byte[3];
        buf[1] = 4;
        sendWithHeader(type, buf);
    }

    public static void requestPairing(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 5;
        sendWithHeader(type, buf);
    }

    public static void requestProfile(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 56;
        sendWithHeader(type, buf);
    }

    public static void requestGoal(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 62;
        sendWithHeader(type, buf);
    }

    public static void requestHistory(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 64;
        sendWithHeader(type, buf);
    }

    public static void requestCalibration(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 48;
        sendWithHeader(type, buf);
    }

    public static void sendAddress(DeviceType2 type, String address) throws ParseException {
        byte[] buf = new byte[7];
        buf[1] = 50;
        // The parsed bytes fill offsets 3 to 6; any other length aborts before anything is sent.
        byte[] addressData = ContractHelper.parseAddress(address);
        if (addressData.length != 4) {
            // The exception carries an empty message and offset 0, and no frame is sent in this
            // case.
            throw new ParseException("", 0);
        }
        System.arraycopy(addressData, 0, buf, 3, addressData.length);
        sendWithHeader(type, buf);
    }

    /**
     * Uses the same four-byte check and layout as sendAddress, under command code 52.
     */
    public static void sendName(DeviceType2 type, String name) throws ParseException {
        byte[] buf = new byte[7];
        buf[1] = 52;
        byte[] nameData = ContractHelper.parseAddress(name);
        if (nameData.length != 4) {
            throw new ParseException("", 0);
        }
        System.arraycopy(nameData, 0, buf, 3, nameData.length);
        sendWithHeader(type, buf);
    }

    /**
     * Uses the same parsing and four-byte rule as the other text commands, under code 54.
     */
    public static void sendPhone(DeviceType2 type, String phoneNumber) throws ParseException {
        byte[] buf = new byte[7];
        buf[1] = 54;
        byte[] numberData = ContractHelper.parseAddress(phoneNumber);
        if (numberData.length != 4) {
            throw new ParseException("", 0);
        }
        System.arraycopy(numberData, 0, buf, 3, numberData.length);
        sendWithHeader(type, buf);
    }

    /**
     * Builds a 19-byte frame: the four parsed bytes at 3 to 6, eventCode as a little-endian int
     * from offset 7, param minus one from offset 11, and the fixed tail 05 00 03 00 at 15 to 18.
     */
    public static void sendDeviceConfig(DeviceType2 type, String value, int eventCode, int param) throws ParseException {
        byte[] buf = new byte[19];
        buf[1] = 60;
        byte[] func = ContractHelper.parseAddress(value);
        if (func.length != 4) {
            throw new ParseException("", 0);
        }
        System.arraycopy(func, 0, buf, 3, func.length);
        byte[] eventCodeBytes = ContractHelper.toIntBytes(eventCode, ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(eventCodeBytes, 0, buf, 7, eventCodeBytes.length);
        // Callers count param from 1 and the frame counts from 0, so param 1 is sent as 0 and
        // param 0 as -1, which is all ones in two's complement.
        byte[] paramBytes = ContractHelper.toIntBytes(param - 1, ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(paramBytes, 0, buf, 11, paramBytes.length);
        buf[15] = 5;
        buf[16] = 0;
        buf[17] = 3;
        buf[18] = 0;
        sendWithHeader(type, buf);
    }

    /**
     * A four-byte frame under code 13 whose byte 3 holds the argument; sendFlagOn passes 1 and
     * sendFlagOff passes 2, not 0.
     */
    private static void sendFlag(DeviceType2 type, byte param) {
        byte[] buf = new byte[4];
        buf[1] = 13;
        buf[3] = param;
        sendWithHeader(type, buf);
    }

    public static void sendFlagOn(DeviceType2 type) {
        sendFlag(type, (byte) 1);
    }

    public static void sendFlagOff(DeviceType2 type) {
        sendFlag(type, (byte) 2);
    }

    /**
     * Same four-byte rule and offsets as the other text commands, under code 65.
     */
    public static void sendLabel(DeviceType2 type, String label) throws ParseException {
        byte[] buf = new byte[7];
        buf[1] = 65;
        byte[] labelData = ContractHelper.parseAddress(label);
        if (labelData.length != 4) {
            throw new ParseException("", 0);
        }
        System.arraycopy(labelData, 0, buf, 3, labelData.length);
        sendWithHeader(type, buf);
    }

    public static void requestAlarms(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 67;
        sendWithHeader(type, buf);
    }

    /**
     * Each value becomes a 16-bit pair in little-endian order, so an a of 300 becomes 0x2C, 0x01
     * at offsets 3 and 4. Bytes 7 and 8 are a fixed 05 00.
     */
    public static void sendRange(DeviceType2 type, int a, int b) {
        byte[] buf = new byte[9];
        buf[1] = 69;
        byte[] aBytes = ContractHelper.shortToBytes(a, ByteOrder.LITTLE_ENDIAN);
        buf[3] = aBytes[0];
        buf[4] = aBytes[1];
        byte[] bBytes = ContractHelper.shortToBytes(b, ByteOrder.LITTLE_ENDIAN);
        buf[5] = bBytes[0];
        buf[6] = bBytes[1];
        buf[7] = 5;
        buf[8] = 0;
        sendWithHeader(type, buf);
    }

    public static void requestSleep(DeviceType2 type) {
        byte[] buf = new byte[3];
        buf[1] = 73;
        sendWithHeader(type, buf);
    }

    /**
     * Byte 3 is a fixed 3, and the volume follows as a little-endian int filling offsets 4 to 7 of
     * the eight-byte frame.
     */
    public static void sendVolume(DeviceType2 type, int volume) {
        byte[] buf = new byte[8];
        buf[1] = 17;
        buf[3] = 3;
        byte[] volumeBytes = ContractHelper.toIntBytes(volume, ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(volumeBytes, 0, buf, 4, volumeBytes.length);
        sendWithHeader(type, buf);
    }

    /**
     * The seconds since the epoch are shifted by the DST saving only, not by the zone's raw
     * offset, so in a zone at UTC+1 with DST active the value is UTC plus one hour.
     */
    public static void syncDateTime(DeviceType2 type) {
        Date now = new Date();
        long offset = 0;
        if (TimeZone.getDefault().inDaylightTime(now)) {
            offset = TimeZone.getDefault().getDSTSavings();
        }
        // The cast to int keeps the low 32 bits of the seconds count.
        int unixTime = (int) ((now.getTime() + offset) / 1000);
        byte[] buf = new byte[7];
        buf[1] = 9;
        // Bytes 3 to 6 hold the time low byte first, so 0x12345678 is sent as 78 56 34 12. The
        // mask with -16777216 selects the top byte, and the byte cast drops the sign bits left by
        // the shift.
        buf[3] = (byte) (unixTime & 255);
        buf[4] = (byte) ((65280 & unixTime) >> 8);
        buf[5] = (byte) ((16711680 & unixTime) >> 16);
        buf[6] = (byte) ((-16777216 & unixTime) >> 24);
        sendWithHeader(type, buf);
    }
}
