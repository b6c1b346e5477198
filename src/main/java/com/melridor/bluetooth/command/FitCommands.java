package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;

/**
 * Commands for MelriDor_Fit in the WatchCommands2 frame: 'w', command letter, sequence number,
 * payload. Other device types send nothing.
 */
public class FitCommands {

    /**
     * The user settings ('w' 'u'): one byte of flags "0000" + unit + timeUnit + gender (bit
     * strings, e.g. "1", "1", "01"), the birthday "yyyyMMdd" as year (int16 LE), month, day, and
     * the height in cm. retry is the caller's attempt count; every attempt sends the same frame.
     */
    public static void setUserSetting(AppState.DeviceType2 deviceType, int retry, String birthday, String unit,
                                      String timeUnit, String gender, float height) {
        int year = Integer.parseInt(birthday.substring(0, 4));
        byte[] data = new byte[9];
        data[0] = 0x77; // 'w'
        data[1] = 0x75; // 'u'
        data[3] = ContractHelper.binaryToByte("0000" + unit + timeUnit + gender);
        data[4] = (byte) (year & 0xFF);
        data[5] = (byte) ((year >> 8) & 0xFF);
        data[6] = (byte) Integer.parseInt(birthday.substring(4, 6));
        data[7] = (byte) Integer.parseInt(birthday.substring(6, 8));
        data[8] = (byte) Math.round(height);
        switch (deviceType) {
            case MelriDorFit:
                FitDevice.info.advanceSequence();
                data[2] = FitDevice.info.getSequence();
                FitDevice.info.write(data); // write(), not writePacket(): it restarts the reply reassembly
                break;
        }
    }
}
