/*
 * Sends raw frames to the XPRO2 watch through sendRaw, which writes only when the type is
 * GoWatchXPRO2 and ignores other types. Most frames start with header bytes copied from
 * CommandConstants, followed by fields written high byte first. One setting frame ends with an XOR
 * checksum, and another is plain text. The time zone frame is also appended to a debug log file in
 * a folder chosen by GetFreeSpace, while disconnect calls the device's disconnect with no type
 * check.
 */
package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.CommandConstants;
import com.melridor.contract.ContractHelper;
import com.melridor.bluetooth.controller.AlarmScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tw.com.anythingbetter.io.GetFreeSpace;

public class XPro2Commands {
    private static void sendRaw(DeviceType2 type, byte[] data) {
        switch (type) {
            case GoWatchXPRO2:
                GoWatchXPro2Device.info.writeData(data);
                return;
            default:
                return;
        }
    }

    public static void disconnect() {
        GoWatchXPro2Device.info.disconnect();
    }

    public static void syncTimeZone(DeviceType2 type) {
        TimeZone tz = TimeZone.getDefault();
        // The raw offset excludes DST and is converted from milliseconds to whole minutes, so
        // UTC+8 gives 480 and UTC-5 gives -300.
        int offsetMinutes = (tz.getRawOffset() / 1000) / 60;
        Date now = new Date();
        long offset = 0;
        if (tz.inDaylightTime(now)) {
            offset = TimeZone.getDefault().getDSTSavings();
        }
        int unixTime = (int) ((now.getTime() + offset) / 1000);
        // Nine header bytes are followed by the zone offset high byte first (480 becomes 01 E0)
        // and then the DST-adjusted seconds, also high byte first, making a 15-byte frame. This is
        // the reverse of the byte order used by WatchCommands.syncDateTime.
        byte[] buf = {CommandConstants.HEADER_TIME_ZONE[0], CommandConstants.HEADER_TIME_ZONE[1], CommandConstants.HEADER_TIME_ZONE[2], CommandConstants.HEADER_TIME_ZONE[3], CommandConstants.HEADER_TIME_ZONE[4], CommandConstants.HEADER_TIME_ZONE[5], CommandConstants.HEADER_TIME_ZONE[6], CommandConstants.HEADER_TIME_ZONE[7], CommandConstants.HEADER_TIME_ZONE[8], (byte) ((65280 & offsetMinutes) >> 8), (byte) (offsetMinutes & 255), (byte) ((-16777216 & unixTime) >> 24), (byte) ((16711680 & unixTime) >> 16), (byte) ((65280 & unixTime) >> 8), (byte) (unixTime & 255)};
        sendRaw(type, buf);
        // The same bytes are appended to the debug log after the write call returns.
        writeDebugLog(buf);
    }

    public static void requestVersion(DeviceType2 type) {
        sendRaw(type, new byte[]{CommandConstants.HEADER_VERSION[0], CommandConstants.HEADER_VERSION[1], CommandConstants.HEADER_VERSION[2], CommandConstants.HEADER_VERSION[3], CommandConstants.HEADER_VERSION[4], CommandConstants.HEADER_VERSION[5], CommandConstants.HEADER_VERSION[6]});
    }

    public static void requestSerial(DeviceType2 type) {
        sendRaw(type, new byte[]{CommandConstants.HEADER_SERIAL[0], CommandConstants.HEADER_SERIAL[1], CommandConstants.HEADER_SERIAL[2], CommandConstants.HEADER_SERIAL[3], CommandConstants.HEADER_SERIAL[4], CommandConstants.HEADER_SERIAL[5]});
    }

    public static void requestCapabilities(DeviceType2 type) {
        sendRaw(type, new byte[]{CommandConstants.HEADER_CAPABILITIES[0], CommandConstants.HEADER_CAPABILITIES[1], CommandConstants.HEADER_CAPABILITIES[2], CommandConstants.HEADER_CAPABILITIES[3], CommandConstants.HEADER_CAPABILITIES[4]});
    }

    /**
     * Builds a 12-byte setting frame: five header bytes, a zero, a 16-bit zero and a 16-bit count
     * of 1 in little-endian order, the value a cast to one byte at offset 10, and a checksum.
     */
    public static void sendChecksummed(DeviceType2 type, int a) {
        byte[] buf = new byte[12];
        buf[0] = CommandConstants.HEADER_SETTING[0];
        buf[1] = CommandConstants.HEADER_SETTING[1];
        buf[2] = CommandConstants.HEADER_SETTING[2];
        buf[3] = CommandConstants.HEADER_SETTING[3];
        buf[4] = CommandConstants.HEADER_SETTING[4];
        buf[5] = 0;
        byte[] numberType = ContractHelper.shortToBytes(0, ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(numberType, 0, buf, 6, numberType.length);
        byte[] cmdCount = ContractHelper.shortToBytes(1, ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(cmdCount, 0, buf, 8, cmdCount.length);
        buf[10] = (byte) a;
        // XOR of the first 11 bytes goes into the last byte
        byte checksum = 0;
        int i = 0;
        // The loop XORs bytes 0 through 10, header included, so changing any header constant
        // changes byte 11; bytes 01 02 03 with the rest zero would give 00.
        while (i < 11) {
            i++;
            checksum ^= buf[i - 1];
        }
        buf[11] = checksum;
        sendRaw(type, buf);
    }

    public static void sendSettingTriple(DeviceType2 type, int height, int weight, int age) {
        // Locale.US keeps the digits in ASCII, so 170, 65 and 30 are sent as the text
        // PS,SET,170|65|30 with no terminator or checksum added.
        sendRaw(type, String.format(Locale.US, "PS,SET,%d|%d|%d", height, weight, age).getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Appends the bytes as they are to XPRO2_debug.log.txt, creating the folder first if needed.
     * Failures while opening, writing or closing are printed and not rethrown.
     */
    public static void writeDebugLog(byte[] messages) {
        File folder = new File(GetFreeSpace.getPath_with_EnoughSpace(0, AlarmScheduler.getAppContext()));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder + File.separator + "XPRO2_debug.log.txt");
        FileOutputStream os = null;
        try {
            // The true argument opens the file in append mode, so each call adds to earlier
            // entries instead of replacing them.
            os = new FileOutputStream(file.getAbsolutePath(), true);
            os.write(messages);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                os.flush();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
