/*
 * Builds command frames for the CareOne band and passes each one, with the checksum flag its
 * method chooses, to CareOneConnection.info.sendData through sendPayload. Frames that carry data
 * start with a group byte and a command byte: 03 for settings such as time, alarms, reminders and
 * user data, and 04, 02 or AA for the bind and information requests. Fields after those two bytes
 * are single bytes or little-endian pairs. The clear, stop, cancel and disable commands pass false
 * for the checksum flag, and the rest pass true.
 */
package com.melridor.bluetooth.command;

import java.util.Calendar;
import java.util.Date;

import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;

public class CareOneCommands {
    /**
     * Only MelriDorCareOne reaches the connection; any other type returns without sending and
     * without an error, so a wrong type is silently ignored.
     */
    private static void sendPayload(DeviceType2 type, byte[] data, boolean checksum) {
        switch (type) {
            case MelriDorCareOne:
                CareOneConnection.info.sendData(data, checksum);
                return;
            default:
                return;
        }
    }

    public static void requestSync(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestReset(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestStatus(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestHeartbeat(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestBattery(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void clearAlarm(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void stopVibration(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableNotify(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableSensor(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void stopMeasure(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void cancelAlarm(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableHeartRate(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableSpo2(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableBloodPressure(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableStepCount(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    public static void disableSleep(DeviceType2 type) {
        sendPayload(type, new byte[0], false);
    }

    /**
     * Sends a ten-byte 03 01 frame of the current local date and time, each field in one byte
     * except the year, which takes two.
     */
    public static void syncTime(DeviceType2 type) {
        byte[] buf = new byte[10];
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to send January as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);
        int secs = calendar.get(Calendar.SECOND);
        // Monday is 0, Sunday is 6
        int weekDay = ((calendar.get(Calendar.DAY_OF_WEEK) + 2) + 3) % 7;
        buf[0] = 3;
        buf[1] = 1;
        // The year goes low byte first, with year & 0xFF in byte 2 and the next eight bits in byte
        // 3.
        buf[2] = (byte) (year & 255);
        buf[3] = (byte) ((65280 & year) >> 8);
        buf[4] = (byte) (month & 255);
        buf[5] = (byte) (day & 255);
        buf[6] = (byte) (hour & 255);
        buf[7] = (byte) (mins & 255);
        buf[8] = (byte) (secs & 255);
        // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so the weekday sum adds 5 and wraps:
        // Saturday gives 12 % 7 = 5 and Sunday gives 6 % 7 = 6.
        buf[9] = (byte) (weekDay & 255);
        sendPayload(type, buf, true);
    }

    /**
     * Sends a nine-byte 03 02 frame for one alarm slot: the slot number, a fixed 85, the remapped
     * type code, the hour and minute taken from seconds, a packed flag byte and a trailing 1. The
     * days array is indexed Sunday first and must hold at least seven entries, or the packing step
     * throws.
     */
    public static void sendAlarm(DeviceType2 type, int idx, int status, byte[] days, int seconds, int alarmType) {
        int alarmCode;
        byte[] buf = new byte[9];
        buf[0] = 3;
        buf[1] = 2;
        // Slots are zero-based for callers and one-based on the wire, so idx 0 is sent as 1.
        buf[2] = (byte) ((idx + 1) & 255);
        buf[3] = 85;
        // The app's alarm types are renumbered for the band: type 2 becomes code 6 and type 7
        // becomes code 3, and any type outside 0 to 7 falls back to code 0.
        switch (alarmType) {
            case 0:
                alarmCode = 0;
                break;
            case 1:
                alarmCode = 1;
                break;
            case 2:
                alarmCode = 6;
                break;
            case 3:
                alarmCode = 2;
                break;
            case 4:
                alarmCode = 4;
                break;
            case 5:
                alarmCode = 5;
                break;
            case 6:
                alarmCode = 7;
                break;
            case 7:
                alarmCode = 3;
                break;
            default:
                alarmCode = 0;
                break;
        }
        buf[4] = (byte) (alarmCode & 255);
        // Only whole hours and minutes are kept: 27000 seconds gives hour 7 and minute (27000 %
        // 3600) / 60 = 30, and leftover seconds are dropped.
        buf[5] = (byte) ((seconds / 3600) & 255);
        buf[6] = (byte) (((seconds % 3600) / 60) & 255);
        // Bit 0 carries the on flag and bits 1 to 7 carry Monday to Sunday, so status 1 with only
        // days[1] set packs to binary 00000011, value 3. Any entry other than exactly 1 counts as
        // off.
        buf[7] = (byte) (packBits(status == 1, days[1] == 1, days[2] == 1, days[3] == 1, days[4] == 1, days[5] == 1, days[6] == 1, days[0] == 1) & 255);
        buf[8] = 1;
        sendPayload(type, buf, true);
    }

    // Builds a bit string, most significant bit first, and converts it to a byte.
    private static byte packBits(boolean open, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
        return ContractHelper.binaryToByte(((((((((("" + (sun ? "1" : "0")) + (sat ? "1" : "0")) + (fri ? "1" : "0")) + (thu ? "1" : "0")) + (wed ? "1" : "0")) + (tue ? "1" : "0")) + (mon ? "1" : "0")) + (open ? "1" : "0"))));
    }

    public static void requestVibrateMode(DeviceType2 type, int mode) {
        sendPayload(type, new byte[0], true);
    }

    public static void sendTargetRatio(DeviceType2 type, float meterSteps, float goal, int weekMeterSteps, int a, int b, int c) {
        int ratio = (int) (100.0F * goal);
        sendPayload(type, new byte[0], true);
    }

    public static void sendCalorieGoal(DeviceType2 type, float meterCalories, int a, int b, int c) {
        int scaled = (int) ((a == 0 ? 0.415 : 0.413) * meterCalories);
        sendPayload(type, new byte[0], true);
    }

    /**
     * Sends a nine-byte 03 20 frame: start and end times split from minutes into hour and minute,
     * the interval as a little-endian 16-bit value, and one flag byte.
     */
    public static void sendReminder(DeviceType2 type, int reminderOn, byte[] days, short startTimeInMinutes, short endTimeInMinutes, short intervalInMinutes) {
        byte[] buf = new byte[9];
        buf[0] = 3;
        buf[1] = 32;
        // A start of 510 minutes becomes hour 8 and minute 30; the end time is split the same way.
        buf[2] = (byte) ((startTimeInMinutes / 60) & 255);
        buf[3] = (byte) ((startTimeInMinutes % 60) & 255);
        buf[4] = (byte) ((endTimeInMinutes / 60) & 255);
        buf[5] = (byte) ((endTimeInMinutes % 60) & 255);
        // The interval takes two bytes so values above 255 minutes fit; 300 gives 0x2C then 0x01.
        buf[6] = (byte) (intervalInMinutes & 255);
        buf[7] = (byte) ((65280 & intervalInMinutes) >> 8);
        buf[8] = (byte) (toFlagByte(reminderOn) & 255);
        sendPayload(type, buf, true);
    }

    /**
     * Only an exact 1 sets every bit; any other value, including 2 or -1, yields all zeros.
     */
    private static byte toFlagByte(int on) {
        return ContractHelper.binaryToByte(on == 1 ? "11111111" : "00000000");
    }

    public static void requestLanguage(DeviceType2 type, int lang) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestUnit(DeviceType2 type, int i) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestDisplay(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestFirmware(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    public static void requestModel(DeviceType2 type) {
        sendPayload(type, new byte[0], true);
    }

    // The band answers 04 01 (bound: send the connect request) or 04 02 (bind again).
    public static void sendBindRequest(DeviceType2 type) {
        sendPayload(type, new byte[]{4, 1}, true);
    }

    // Answered by 02 01 (basic info: firmware at byte 4, battery at byte 7).
    public static void sendConnectRequest(DeviceType2 type) {
        sendPayload(type, new byte[]{4, 2}, true);
    }

    public static void sendRebindRequest(DeviceType2 type) {
        sendPayload(type, new byte[]{4, 3}, true);
    }

    // Answered by 02 01 x x fw x x battery.
    public static void getBasicInfo(DeviceType2 type) {
        sendPayload(type, new byte[]{2, 1}, true);
    }

    // Answered by AA 0C len serial.
    public static void getSerialNumber(DeviceType2 type) {
        sendPayload(type, new byte[]{(byte) 0xAA, 12}, true);
    }

    // 03 10 height(cm) weight(0.1 kg, LE) gender year(LE) month day; answered by 03 10.
    public static void setUserInformation(DeviceType2 type, float height, float weight, int gender, int year, int month, int day) {
        // Weight is sent in tenths of a kilogram, rounded: 72.46 kg gives 725, written as 0xD5
        // then 0x02.
        int weight10 = Math.round(weight * 10);
        // Height is rounded and cast to a byte, so 175.4 cm becomes 175, stored with the same bits
        // as the signed value -81. Gender, month and day are cast directly, keeping only their low
        // eight bits.
        sendPayload(type, new byte[]{3, 16, (byte) Math.round(height), (byte) (weight10 & 255), (byte) ((weight10 >> 8) & 255),
                (byte) gender, (byte) (year & 255), (byte) ((year >> 8) & 255), (byte) month, (byte) day}, true);
    }
}
