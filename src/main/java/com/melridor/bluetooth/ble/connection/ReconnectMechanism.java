/*
 * Schedules a reconnect pass for BLE device profiles that have been disconnected for more than
 * five minutes, with a short LE scan run before the connect calls. startReconnect is the entry
 * point: it accepts at most one call per five seconds, lazily fills the shared static adapter and
 * main-looper handler, and, when needsReconnect finds an eligible profile, starts a scan and arms
 * two timers: a 2-second handler post and a 4-second wake-up alarm. The first timer to fire
 * reaches stopReconnect, which ends the scan and calls reconnectDevices. The static reconnecting
 * flag makes the later timer do nothing unless a new cycle has begun. When scanning is skipped (no
 * adapter, a busy controller or a cycle already running), reconnectDevices runs at once instead.
 */
package com.melridor.bluetooth.ble.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.profile.CareConnection;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareWatchConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch110iPlusDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatch820iNotifyDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXProDevice;
import com.melridor.bluetooth.ble.connection.profile.GoWatchXPro2Device;
import com.melridor.bluetooth.ble.connection.profile.SpovanPilotDevice;
import com.melridor.contract.ContractHelper;

/**
 * All state is static, so the receiver instance the system creates for the alarm shares it with
 * callers of startReconnect.
 */
public class ReconnectMechanism extends BroadcastReceiver {
	/**
	 * True from the moment a scan is started until stopReconnect runs; it blocks a second scan
	 * cycle and gates the work in stopReconnect.
	 */
	private static boolean reconnecting = false;
	/**
	 * Time in milliseconds of the last call startReconnect accepted; starting at 0 lets a first
	 * call at any present-day clock value pass the five-second check.
	 */
	private static Long lastReconnectTime = 0L;
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created on the first accepted call and then kept for every later cycle.
	 */
	private static Handler handler = null;
	/**
	 * Posted for 2000 ms after a scan starts; it ends the cycle through stopReconnect.
	 */
	private static Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			stopReconnect();
		}
	};
	/**
	 * Scan results are ignored; one fixed instance is kept because stopLeScan must be given the
	 * same callback object that startLeScan received.
	 */
	private static final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		}
	};

	/**
	 * Receives the one-shot alarm set in startReconnect 4 seconds after a scan starts, and ends
	 * the cycle if the 2-second handler task has not already done so.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		stopReconnect();
	}
	
	/**
	 * Works only while reconnecting is true. The flag is cleared first, so whichever of the
	 * handler task and the alarm arrives second finds it false and returns without stopping the
	 * scan or reconnecting again.
	 */
	private static void stopReconnect() {
		if (reconnecting) {
			reconnecting = false;
			if (handler != null) {
				handler.removeCallbacks(reconnectRunnable);
			}
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(scanCallback);
			}
			reconnectDevices();
		}
	}

	/**
	 * context may be null: the adapter is then only usable if an earlier call already set it, no
	 * alarm is armed, and only the 2-second handler task ends a started cycle.
	 */
	public static void startReconnect(Context context, @SuppressWarnings("unused") String tempDeviceTypeString) {
		final Long now = System.currentTimeMillis();
		// Calls that are 5000 ms or less apart do nothing at all. Example: accepted at 10000, a
		// call at 14000 gives 4000 and is ignored, while a call at 15001 gives 5001 and is
		// accepted. abs also admits calls made after the clock is set back by more than five
		// seconds.
		if (Math.abs(now - lastReconnectTime) > 5000L) {
			lastReconnectTime = now;
			if (mBluetoothAdapter != null) {
				// A scan left from an earlier cycle is stopped even if needsReconnect later
				// returns false. The reconnecting flag and the pending task stay as they were, so
				// that earlier cycle still gets its stopReconnect later.
				mBluetoothAdapter.stopLeScan(scanCallback);
			}
			if (mBluetoothAdapter == null && context != null) {
				BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager.getAdapter();
			}
			// The handler runs on the main looper, whichever thread reaches here first.
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			// If no profile qualifies, nothing more happens, but lastReconnectTime is already
			// updated, so the next attempt must still wait five seconds.
			if (needsReconnect()) {
				// A scan needs an adapter and a handler, a controller that is absent or not busy,
				// and no cycle already running. If any of these fails, the else branch reconnects
				// at once without scanning.
				if (mBluetoothAdapter != null && handler != null && (ContractHelper.getController(null) == null || !ContractHelper.getController(null).isBusy()) && !reconnecting) {
					// Clears any stale task, so only this cycle's 2-second timer is pending.
					handler.removeCallbacks(reconnectRunnable);
					reconnecting = true;
					mBluetoothAdapter.startLeScan(scanCallback);
					handler.postDelayed(reconnectRunnable, 2000);
					if (context != null) {
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						Intent alarmIntent = new Intent(context, ReconnectMechanism.class);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
						// A second trigger, 2 seconds after the handler's; RTC_WAKEUP lets it fire
						// while the device sleeps, and the explicit intent delivers it to
						// onReceive of this class.
						alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 4000, pendingIntent);
					}
				} else {
					reconnectDevices();
				}
			}
		}
	}

	/**
	 * Returns true only for the seven MelriDor_CARE keys when there is no broadcast data. It also
	 * returns true for "GoWatch820i" when the name equals goWatch820i, ignoring case, and there is
	 * no broadcast data. Every other key, including unlisted ones, gives false. deviceName must be
	 * non-null for the GoWatch820i key.
	 */
	private static boolean isUnsupported(String key, byte[] broadcastData, String deviceName) {
		boolean output = true;
		switch(key) {
			case "MelriDor_CARE":
			case "MelriDor_CAREX":
			case "MelriDor_CAREXPlusHR":
			case "MelriDor_CAREXe":
			case "MelriDor_CAREXc":
			case "MelriDor_CAREXu":
			case "MelriDor_CAREXz": {
				if (broadcastData != null) {
					output = false;
				}
				break;
			}
			case "GoWatch820i": {
				if (deviceName.equalsIgnoreCase("goWatch820i") && broadcastData == null) {
					break;
				}
				output = false;
				break;
			}
			// Keys from needsReconnect that land here are MelriDor_CAREONE, GoWatchXPRO,
			// GoWatch110i, GoWatch110iPlus, CareWatch and SpovanPilot, so for these six the
			// support check never blocks a reconnect.
			default:
				output = false;
				break;
		}
		return output;
	}

	/**
	 * Returns true as soon as one profile clause holds; the || chain short-circuits, so the
	 * getters of later profiles are not called once an earlier clause matches.
	 */
	private static boolean needsReconnect() {
		// A profile counts when its info has an adapter, is not connected, its lastConnectTime is
		// more than 300000 ms (5 × 60 × 1000) old and isUnsupported is false. Example:
		// disconnected 6 minutes gives 360000 > 300000 and counts, while 4 minutes gives 240000
		// and does not. abs also counts a lastConnectTime more than five minutes ahead of the
		// clock. The final GoWatchXPro2Device clause has no isUnsupported test.
		return (CareConnection.info.mBluetoothAdapter != null && !CareConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareConnection.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CARE", CareConnection.info.getBroadcastData(),CareConnection.info.getDeviceName())) ||
				(CareXConnection.info.mBluetoothAdapter != null && !CareXConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXConnection.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREX", CareXConnection.info.getBroadcastData(),CareXConnection.info.getDeviceName())) ||
				(CareXHrConnection.info.mBluetoothAdapter != null && !CareXHrConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXHrConnection.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREXPlusHR", CareXHrConnection.info.getBroadcastData(),CareXHrConnection.info.getDeviceName())) ||
				(CareXeDevice.info.mBluetoothAdapter != null && !CareXeDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXeDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREXe", CareXeDevice.info.getBroadcastData(),CareXeDevice.info.getDeviceName())) ||
				(CareXcConnection.info.mBluetoothAdapter != null && !CareXcConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXcConnection.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREXc", CareXcConnection.info.getBroadcastData(),CareXcConnection.info.getDeviceName())) ||
				(CareXuDevice.info.mBluetoothAdapter != null && !CareXuDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXuDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREXu", CareXuDevice.info.getBroadcastData(),CareXuDevice.info.getDeviceName())) ||
				(CareXzDevice.info.mBluetoothAdapter != null && !CareXzDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXzDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREXz", CareXzDevice.info.getBroadcastData(),CareXzDevice.info.getDeviceName())) ||
				(CareOneConnection.info.mBluetoothAdapter != null && !CareOneConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareOneConnection.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("MelriDor_CAREONE", CareOneConnection.info.getBroadcastData(),CareOneConnection.info.getDeviceName())) ||
				(GoWatch820iNotifyDevice.info.mBluetoothAdapter != null && !GoWatch820iNotifyDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatch820iNotifyDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("GoWatch820i", GoWatch820iNotifyDevice.info.getBroadcastData(),GoWatch820iNotifyDevice.info.getDeviceName())) ||
				(GoWatchXProDevice.info.mBluetoothAdapter != null && !GoWatchXProDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatchXProDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("GoWatchXPRO", GoWatchXProDevice.info.getBroadcastData(),GoWatchXProDevice.info.getDeviceName())) ||
				(GoWatch110iDevice.info.mBluetoothAdapter != null && !GoWatch110iDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatch110iDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("GoWatch110i", GoWatch110iDevice.info.getBroadcastData(), GoWatch110iDevice.info.getDeviceName())) ||
				(GoWatch110iPlusDevice.info.mBluetoothAdapter != null && !GoWatch110iPlusDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatch110iPlusDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("GoWatch110iPlus", GoWatch110iPlusDevice.info.getBroadcastData(), GoWatch110iPlusDevice.info.getDeviceName())) ||
				(CareWatchConnection.info.mBluetoothAdapter != null && !CareWatchConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareWatchConnection.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("CareWatch", CareWatchConnection.info.getBroadcastData(), CareWatchConnection.info.getDeviceName()))||
				(SpovanPilotDevice.info.mBluetoothAdapter != null && !SpovanPilotDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - SpovanPilotDevice.info.lastConnectTime) > 5 * 60 * 1000 && !isUnsupported("SpovanPilot", SpovanPilotDevice.info.getBroadcastData(), SpovanPilotDevice.info.getDeviceName())) ||
				(GoWatchXPro2Device.info.mBluetoothAdapter != null && !GoWatchXPro2Device.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatchXPro2Device.info.lastConnectTime) > 5 * 60 * 1000);
	}

	/**
	 * Applies the same adapter, not-connected and five-minute tests as needsReconnect but without
	 * isUnsupported. A CARE profile with null broadcast data, which needsReconnect skips, is
	 * therefore still reconnected here when another profile triggered the pass. The blocks are
	 * independent, so every eligible profile is handled in one pass, in the listed order.
	 */
	private static void reconnectDevices() {
		if (CareConnection.info.mBluetoothAdapter != null && !CareConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareConnection.info.lastConnectTime) > 5 * 60 * 1000) {
			// Each eligible profile gets disconnect and then connect(true, true). This runs on the
			// main thread when called from the handler task or onReceive, and on the caller's
			// thread when reached from the else branch in startReconnect.
			CareConnection.info.disconnect();
			CareConnection.info.connect(true, true);
		}
		if (CareXConnection.info.mBluetoothAdapter != null && !CareXConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXConnection.info.lastConnectTime) > 5 * 60 * 1000) {
			CareXConnection.info.disconnect();
			CareXConnection.info.connect(true, true);
		}
		if (CareXHrConnection.info.mBluetoothAdapter != null && !CareXHrConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXHrConnection.info.lastConnectTime) > 5 * 60 * 1000) {
			CareXHrConnection.info.disconnect();
			CareXHrConnection.info.connect(true, true);
		}
		if (CareXeDevice.info.mBluetoothAdapter != null && !CareXeDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXeDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			CareXeDevice.info.disconnect();
			CareXeDevice.info.connect(true, true);
		}
		if (CareXcConnection.info.mBluetoothAdapter != null && !CareXcConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXcConnection.info.lastConnectTime) > 5 * 60 * 1000) {
			CareXcConnection.info.disconnect();
			CareXcConnection.info.connect(true, true);
		}
		if (CareXuDevice.info.mBluetoothAdapter != null && !CareXuDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXuDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			CareXuDevice.info.disconnect();
			CareXuDevice.info.connect(true, true);
		}
		if (CareXzDevice.info.mBluetoothAdapter != null && !CareXzDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - CareXzDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			CareXzDevice.info.disconnect();
			CareXzDevice.info.connect(true, true);
		}
		if (CareOneConnection.info.mBluetoothAdapter != null && !CareOneConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareOneConnection.info.lastConnectTime) > 5 * 60 * 1000) {
			CareOneConnection.info.disconnect();
			CareOneConnection.info.connect(true, true);
		}
		if (GoWatch820iNotifyDevice.info.mBluetoothAdapter != null && !GoWatch820iNotifyDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatch820iNotifyDevice.info.lastConnectTime) > 5 * 60 * 1000){
			GoWatch820iNotifyDevice.info.disconnect();
			GoWatch820iNotifyDevice.info.connect(true, true);
		}
		if (GoWatchXProDevice.info.mBluetoothAdapter != null && !GoWatchXProDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatchXProDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			GoWatchXProDevice.info.disconnect();
			GoWatchXProDevice.info.connect(true, true);
		}
		if (GoWatch110iDevice.info.mBluetoothAdapter != null && !GoWatch110iDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatch110iDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			GoWatch110iDevice.info.disconnect();
			GoWatch110iDevice.info.connect(true, true);
		}
		if (GoWatch110iPlusDevice.info.mBluetoothAdapter != null && !GoWatch110iPlusDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatch110iPlusDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			GoWatch110iPlusDevice.info.disconnect();
			GoWatch110iPlusDevice.info.connect(true, true);
		}
		if (CareWatchConnection.info.mBluetoothAdapter != null && !CareWatchConnection.info.isConnected() && Math.abs(System.currentTimeMillis() - CareWatchConnection.info.lastConnectTime) > 5 * 60 * 1000){
			CareWatchConnection.info.disconnect();
			CareWatchConnection.info.connect(true, true);
		}
		if(SpovanPilotDevice.info.mBluetoothAdapter != null && !SpovanPilotDevice.info.isConnected() && Math.abs(System.currentTimeMillis() - SpovanPilotDevice.info.lastConnectTime) > 5 * 60 * 1000) {
			SpovanPilotDevice.info.disconnect();
			SpovanPilotDevice.info.connect(true, true);
		}
		// The clock is read again in every block, so a slow connect above can push a profile that
		// was just under 300000 ms over the limit by the time its own test runs.
		if(GoWatchXPro2Device.info.mBluetoothAdapter != null && !GoWatchXPro2Device.info.isConnected() && Math.abs(System.currentTimeMillis() - GoWatchXPro2Device.info.lastConnectTime) > 5 * 60 * 1000) {
			GoWatchXPro2Device.info.disconnect();
			GoWatchXPro2Device.info.connect(true, true);
		}
	}
}
