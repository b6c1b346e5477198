package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.profile.FitDevice;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class WatchCommands2 {

	/**
	 * Only MelriDorFit packets are written; other device types send nothing. The builders leave byte
	 * 2 as zero, and it is filled here with the next sequence number. Arrays shorter than three
	 * bytes go out without one.
	 */
	private static void sendPacket(AppState.DeviceType2 deviceType,byte[] data){
		switch(deviceType){
			case MelriDorFit:
				FitDevice.info.advanceSequence();
				if (data.length>=3) data[2] = FitDevice.info.getSequence();
				FitDevice.info.writePacket(data);
				break;
		}
	}

	// ===== 以下為 Watch 資料同步的相關動作 ===== //

	// 送出設定資料
	public static void sendSettingByte(AppState.DeviceType2 deviceType,int value){
		byte[] data = new byte[4];
		data[0] = 0x77; // 'w'
		data[1] = 0x63; // 'c'
		data[3] = (byte)value;
		sendPacket(deviceType,data);
	}

	// 送出目前的時間
	public static void sendCurrentTime(AppState.DeviceType2 deviceType) {
		// Seconds since the epoch, cast to int, are sent low byte first in bytes 3 to 6;
		// 0x12345678 goes out as 78 56 34 12.
		int current_time = (int) (new Date().getTime()/1000);
		byte[] data = new byte[7];

		data[0] = 0x77; // 'w'
		data[1] = 0x74; // 't'
		data[3] = (byte) (current_time & 0xFF);
		data[4] = (byte) ((current_time & 0xFF00) >> 8);
		data[5] = (byte) ((current_time & 0xFF0000) >> 16);
		data[6] = (byte) ((current_time & 0xFF000000) >> 24);
		sendPacket(deviceType,data);
	}

	// 送出測量結果
	public static void sendMeasurement(AppState.DeviceType2 deviceType, int key_index, int measurement_type,
									   String year, String month, String day, float weight) {
		byte[] lbs_data = new byte[10];

		float lbs_weight = weight;
		int weight_integer = (int) (lbs_weight / 100);
		int weight_tens_place = (int) ((lbs_weight % 100) / 10);
		int weight_units_place = (int) (lbs_weight % 10);
		int weight_decimal_place = (int) ((lbs_weight * 10) % 10);
		// US symbols keep '.' at index 3, so bytes 6 to 9 carry ASCII hundreds, tens, units and
		// tenths; 72.46 becomes "072.5". The weight must round below 1000.0 to fit.
		DecimalFormat df = new DecimalFormat("000.0", DecimalFormatSymbols.getInstance(Locale.US));
		String lbs_weight_data_string = df.format(lbs_weight);

		lbs_data[0] = 0x77; // 'w'
		lbs_data[1] = 0x73; // 's'
		lbs_data[3] = (byte) key_index; // 用戶編號
		lbs_data[4] = (byte) measurement_type; // 量測類型
		lbs_data[5] = ContractHelper.binaryToByte("0000" + year + month + day);
		lbs_data[6] = (byte) lbs_weight_data_string.charAt(0);
		lbs_data[7] = (byte) lbs_weight_data_string.charAt(1);
		lbs_data[8] = (byte) lbs_weight_data_string.charAt(2);
		lbs_data[9] = (byte) lbs_weight_data_string.charAt(4);
		sendPacket(deviceType,lbs_data);
	}

	// 送出數值
	public static void sendDisplayValue(AppState.DeviceType2 deviceType, int index, int number) {
		byte[] message = new byte[6];
		message[0] = 0x72; // 'r'
		message[1] = 0x77; // 'w'
		message[3] = (byte) index;
		// Only the low 16 bits are sent, low byte first; 300 sends 0x2C then 0x01.
		message[4] = (byte) (number & 0xFF); // 數字的 低位元
		message[5] = (byte) ((number & 0xFF00) >> 8); // 數字的 高位元
		sendPacket(deviceType,message);
	}
}
