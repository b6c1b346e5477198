/*
 * Shows paired wearable devices as list rows with name, picture, connection state, serial,
 * firmware version and battery, and turns taps on each row's action grid into a sync, a settings
 * screen or a find-device command. getView fills a recycled ViewHolder and queues a firmware
 * lookup for each bound device that reports a version. pendingLookups and lookupRunning are shared
 * so the repository is only asked about the head of the queue; each SyncCallback drops the head
 * when it finishes and starts the next. DeviceItemClickListener stores syncType before running a
 * menu, because startSync and the find-device command read that shared field.
 */
package com.melridor.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXHrConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXcConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXuDevice;
import com.melridor.bluetooth.ble.connection.profile.CareXzDevice;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.database.entity.DeviceSettings;
import com.melridor.fit.ncsist.R;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.ui.activity.BandHelpActivity;
import com.melridor.ui.activity.ClockActivity;
import com.melridor.ui.activity.DeviceSetActivity;
import com.melridor.ui.activity.FirmwareUpdateActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.NotificationSetActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.model.DeviceInfo;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;
import com.melridor.ui.util.DeviceSyncHelper.SyncStateListener;
import com.melridor.ui.view.NoScrollGridView;
import com.melridor.ui.view.PowerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter {

	/**
	 * Held by reference and indexed by list position. DeviceItemClickListener reads it again at
	 * click time by row index, so a list changed after binding changes which device a click acts
	 * on.
	 */
	private final List<DeviceInfo> devices;
	private final Activity mActivity;
	private final SwipeMenuListView listView;

	/**
	 * Source of the latest firmware version and change log for each device name, answered through
	 * a SyncCallback.
	 */
	private final DataRepository repository = new DataRepository();
	/**
	 * FIFO of firmware lookups; index 0 is the request in flight while lookupRunning is true.
	 * Every bind of a row with a firmware version appends one entry, so rebinding the same row
	 * while scrolling queues that device again.
	 */
	private ArrayList<SyncCallback> pendingLookups = new ArrayList<>();
	/**
	 * True while a checkFirmware call is outstanding. This keeps the repository to a single
	 * request at a time.
	 */
	private boolean lookupRunning = false;
	/**
	 * Written by DeviceItemClickListener just before it opens a menu, then read by startSync and
	 * CareCommands.findDevice. It stays null until the first grid tap.
	 */
	private AppState.DeviceType2 syncType = null;


	/**
	 * Starts with an empty lookup queue and no request running; the list and list view are kept as
	 * given.
	 */
	public DeviceListAdapter(List<DeviceInfo> devices, Activity mActivity, SwipeMenuListView listView) {
		super();
		this.pendingLookups = new ArrayList<>();
		this.devices = devices;
		this.mActivity = mActivity;
		this.listView = listView;
		this.lookupRunning = false;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the device list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so the layout is inflated once
		// and its child views are cached in the tag. Later binds only read the tag back.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.listview_style_device_list, null);
			viewHolder = new ViewHolder();
			viewHolder.iconView = convertView.findViewById(R.id.device_img);
			viewHolder.nameView = convertView.findViewById(R.id.device_name);
			viewHolder.batteryView = convertView.findViewById(R.id.power_number);
			viewHolder.connectStatusView = convertView.findViewById(R.id.isConnect);
			viewHolder.serialView = convertView.findViewById(R.id.s_number);
			viewHolder.firmwareView = convertView.findViewById(R.id.firmware_version);
			viewHolder.powerView = convertView.findViewById(R.id.power_img);
			viewHolder.gridView = convertView.findViewById(R.id.grid_view);
			viewHolder.updateButton = convertView.findViewById(R.id.update);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final DeviceInfo device = devices.get(position);
		// Unknown device names return false and leave the row inflated but GONE, so it still
		// counts in getCount.
		if (bindDeviceImage(device.getDeviceName(), viewHolder.nameView, viewHolder.iconView)) {
			convertView.setVisibility(View.VISIBLE);
			// Visibility depends on model and firmware, while the text and background depend only
			// on isConnected, so hidden rows still get both set.
			viewHolder.connectStatusView.setVisibility(isConnectStateVisible(device) ? View.VISIBLE : View.GONE);
			viewHolder.connectStatusView.setText(device.isConnected() ? mActivity.getString(R.string.String_Connected) : mActivity.getString(R.string.String_Disconnected));
			viewHolder.connectStatusView.setBackgroundResource(device.isConnected() ? R.drawable.connect_bg : R.drawable.disconnect_bg);

			// Assumes a non-null serial; an empty one hides the line for every model, and a
			// non-empty one is still hidden for the three models hasSerialNumber excludes.
			if (device.getSerialNumber().length() != 0) {
				viewHolder.serialView.setVisibility(hasSerialNumber(device) ? View.VISIBLE : View.GONE);
				viewHolder.serialView.setText(mActivity.getString(R.string.String_Device_Serial_2, device.getSerialNumber()));
			} else {
				viewHolder.serialView.setVisibility(View.GONE);
			}

			viewHolder.firmwareView.setVisibility(hasFirmwareVersion(device) ? View.VISIBLE : View.GONE);
			// The text is set even when the line is hidden, so getFirmwareVersion must not return
			// null here.
			viewHolder.firmwareView.setText(mActivity.getString(R.string.String_Device_FW_Version_2, device.getFirmwareVersion()));

			// Battery is encoded in one int: 1..100 is a percent, above 100 shows the charging
			// text, 0 hides both text and icon, and -1 hides the text but keeps the icon in
			// charging mode. For example 85 gives "85%" with the icon at 85, and -1 gives no text,
			// a visible icon and setIsCharege(true).
			String batteryString = device.getBattery() + "%";
			viewHolder.batteryView.setVisibility(device.getBattery() <= 0 ? View.GONE : View.VISIBLE);
			viewHolder.batteryView.setText(device.getBattery() <= 100 ? batteryString : mActivity.getString(R.string.String_Device_Battery_Charging));
			viewHolder.powerView.setVisibility(device.getBattery() == 0 ? View.GONE : View.VISIBLE);
			viewHolder.powerView.setPowerNumber(device.getBattery());
			viewHolder.powerView.setIsCharege(device.getBattery() == -1);
			// The boolean "enableForceUpdate" in the "QAENG" preferences shows the update button
			// on every row before any lookup answers; otherwise it stays hidden until
			// SyncCallback.onSuccess finds a newer version.
			viewHolder.updateButton.setVisibility(mActivity.getSharedPreferences("QAENG", mActivity.MODE_PRIVATE).getBoolean("enableForceUpdate", false) ? View.VISIBLE : View.GONE);
			viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Every screen that talks to the band first checks the shared controller and
					// only shows the busy-state toast while another operation runs.
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						// NewNumber and ChangeLog carry what SyncCallback.onSuccess last stored on
						// this DeviceInfo, so a tap before the lookup answers passes whatever the
						// model held before.
						mActivity.startActivity(new Intent(mActivity, FirmwareUpdateActivity.class)
								.putExtra("Number", device.getFirmwareVersion())
								.putExtra("NewNumber", device.getNewFirmwareVersion())
								.putExtra("ChangeLog", device.getChangeLog())
								.putExtra("DeviceName", device.getDeviceName()));
					}
				}
			});

			// Only devices that already report a firmware version are looked up; the callback
			// keeps this row's button so the answer updates the right view.
			if (!device.getFirmwareVersion().isEmpty()) {
				pendingLookups.add(new SyncCallback(viewHolder.updateButton, device));
				// Starts a request only when none is outstanding. If three rows bind in one pass,
				// the first starts a request and the other two wait in pendingLookups until the
				// callbacks drain them in order.
				if (!lookupRunning && pendingLookups.size() != 0) {
					lookupRunning = true;
					repository.checkFirmware(mActivity, pendingLookups.get(0).getDevice().getDeviceName(), pendingLookups.get(0));
				}
			}

			// A new action adapter is built on each bind. The click listener captures this
			// position rather than the device, so the click resolves the device from the list when
			// it happens.
			DeviceActionAdapter deviceActionAdapter = new DeviceActionAdapter(device, mActivity);
			viewHolder.gridView.setAdapter(deviceActionAdapter);
			viewHolder.gridView.setOnItemClickListener(new DeviceItemClickListener(position));
			viewHolder.gridView.setListView(listView);
			// Even rows get the lighter background and odd rows black, so rows alternate.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.parseColor("#1a1a1a"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#000000"));
			}
		} else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * GoWatch820i shows the state only from firmware 1.03.01 on. String.compareTo works character
	 * by character, so "1.03.02" passes and "1.02.09" does not, because '3' > '2' at the fourth
	 * character.
	 */
	private boolean isConnectStateVisible(DeviceInfo device) {
		switch (device.getDeviceName()) {
			case "GoWatch820i":
				return device.getFirmwareVersion().compareTo("1.03.01") >= 0;
			case "MelriDor_Fit":
			case "MelriDor_FitPlus":
			case "MelriDor_BloodPressureMonitor":
				return false;
			default:
				return true;
		}
	}

	/**
	 * Returns true for every model except the three excluded by name; getView also hides the
	 * serial when it is empty.
	 */
	private boolean hasSerialNumber(DeviceInfo device) {
		switch (device.getDeviceName()) {
			case "MelriDor_Fit":
			case "MelriDor_FitPlus":
			case "MelriDor_BloodPressureMonitor":
				return false;
			default:
				return true;
		}
	}

	/**
	 * Uses the same three excluded models as the serial check.
	 */
	private boolean hasFirmwareVersion(DeviceInfo device) {
		switch (device.getDeviceName()) {
			case "MelriDor_Fit":
			case "MelriDor_FitPlus":
			case "MelriDor_BloodPressureMonitor":
				return false;
			default:
				return true;
		}
	}

	/**
	 * Fills the name and picture for a known model and reports whether the name was known. An
	 * unknown name leaves both views untouched, which is safe only because getView then hides the
	 * row.
	 */
	private boolean bindDeviceImage(String deviceName, TextView nameView, ImageView imageView) {
		String name = null;
		int imageResId = 0;

		switch (deviceName) {
			case "MelriDor_CARE":
				name = mActivity.getString(R.string.String_MelriDor_Care);
				imageResId = R.drawable.connectcare_pic_care;
				break;
			case "MelriDor_CAREONE":
				name = mActivity.getString(R.string.String_MelriDor_Care_One);
				imageResId = R.drawable.connectcareone_pic_careone;
				break;
			case "MelriDor_CARE2":
				name = mActivity.getString(R.string.String_MelriDor_Care_2_HR);
				imageResId = R.drawable.connectcare2hr_pic_care2hr;
				break;
			case "MelriDor_CAREX":
				name = mActivity.getString(R.string.String_MelriDor_Care_X);
				imageResId = R.drawable.connectcarex_pic_carex;
				break;
			case "MelriDor_CAREXe":
				name = mActivity.getString(R.string.String_MelriDor_Care_Xe);
				imageResId = R.drawable.connectcarex_pic_carexe;
				break;
			case "MelriDor_CAREXc":
				name = mActivity.getString(R.string.String_MelriDor_Care_Xc);
				imageResId = R.drawable.connectcarex_pic_carexc;
				break;
			case "MelriDor_CAREXu":
				name = mActivity.getString(R.string.String_MelriDor_Care_Xu);
				imageResId = R.drawable.connectcarex_pic_carexu;
				break;
			case "MelriDor_CAREXz":
				name = mActivity.getString(R.string.String_MelriDor_Care_Xz);
				imageResId = R.drawable.connectcarex_pic_carexz;
				break;
			case "MelriDor_CAREXPlusHR":
				name = mActivity.getString(R.string.String_MelriDor_Care_X_HR);
				imageResId = R.drawable.connectcarexhr_pic_carexhr;
				break;
			case "GoWatch110i":
				name = mActivity.getString(R.string.String_GoWatch_110i);
				imageResId = R.drawable.connect110i_pic_110i;
				break;
			case "GoWatch110iPlus":
				name = mActivity.getString(R.string.String_GoWatch_110i_Plus);
				imageResId = R.drawable.connect110iplue_pic_110iplue;
				break;
			case "CareWatch":
				name = mActivity.getString(R.string.String_GoWatch_Care_Watch);
				imageResId = R.drawable.connectcarewatch_pic_carewatch;
				break;
			case "GoWatch790":
				name = mActivity.getString(R.string.String_GoWatch_790);
				imageResId = R.drawable.connect790_pic_790;
				break;
			case "GoWatch820i":
				name = mActivity.getString(R.string.String_GoWatch_820i);
				imageResId = R.drawable.connect820i_pic_820i;
				break;
			case "SpovanPilot":
				name = mActivity.getString(R.string.String_SpovanPilot);
				imageResId = R.drawable.connectspovanpilot_pic_spovanpilot;
				break;
			case "GoWatchXPRO":
				name = mActivity.getString(R.string.String_GoWatch_X_PRO);
				imageResId = R.drawable.connectxpro_pic_xpro;
				break;
			case "GoWatchXPRO2":
				name = mActivity.getString(R.string.String_GoWatch_XPRO2);
				imageResId = R.drawable.connectxpro2_pic_xpro2;
				break;
			case "MelriDor_Fit":
				name = mActivity.getString(R.string.String_MelriDor_Fit);
				imageResId = R.drawable.connectfit_pic_fit;
				break;
			case "MelriDor_FitPlus":
				name = mActivity.getString(R.string.String_MelriDor_FitPlus);
				imageResId = R.drawable.connectfitplus_pic_fitplus;
				break;
			case "MelriDor_BloodPressureMonitor":
				name = mActivity.getString(R.string.String_MelriDor_Pulse);
				imageResId = R.drawable.connectxueyaji_pic_xueyaji;
				break;
		}

		// Only cases that matched set name, so null means the name is not supported.
		if (name == null) {
			return false;
		}

		nameView.setText(name);
		imageView.setImageResource(imageResId);
		return true;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView batteryView;
		TextView connectStatusView;
		TextView serialView;
		TextView firmwareView;
		TextView updateButton;
		PowerView powerView;
		NoScrollGridView gridView;
	}

	/**
	 * The message text is derived from the controller's current busy state, so it names whatever
	 * operation is blocking.
	 */
	private void showBusyToast() {
		Toast.makeText(mActivity, ContractHelper.getStateMessage(mActivity, ContractHelper.getController(mActivity).getBusyState()), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Cancelling the loading dialog asks for confirmation instead of stopping at once. Confirming
	 * calls stopSync; declining shows the loading dialog again with a fresh listener of this kind,
	 * so each later cancel asks again.
	 */
	private DialogInterface.OnCancelListener createSyncCancelListener() {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.String_Help_Device_Remove_Device_Tips_Title)
						.setMessage(R.string.String_Sync_Cancel_Tip)
						.setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContractHelper.getController(mActivity).stopSync();
							}
						})
						.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								LoadingDialog.show(mActivity, true);
								LoadingDialog.setOnCancelListener(createSyncCancelListener());
							}
						})
						.show();
			}
		};
	}

	/**
	 * Reads syncType, so callers must set it first; DeviceItemClickListener does this before it
	 * dispatches any menu item.
	 */
	private void startSync() {
		if (ContractHelper.getController(mActivity).isBusy()) {
			showBusyToast();
		} else {
			// The dialog is shown and its cancel listener attached before sync starts, so a cancel
			// during the first status update already asks for confirmation.
			LoadingDialog.show(mActivity, true);
			LoadingDialog.setOnCancelListener(createSyncCancelListener());
			ContractHelper.getController(mActivity).sync(syncType, new SyncStateListener() {
				@Override
				public void onSuccess() {
					LoadingDialog.hide();
					// The refresh path casts to MainActivity, so this adapter needs to be hosted
					// by that activity for the success and failure callbacks to finish.
					if (mActivity != null) {
						((MainActivity) mActivity).deviceFragment.refresh();
					}
				}

				@Override
				public void onFailed(int successCount, int failCount) {
					// The dialog is hidden first, then the counts fill the result string in order:
					// successes, then failures.
					LoadingDialog.hide();
					if (mActivity != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setCancelable(true);
						builder.setMessage(String.format(mActivity.getString(R.string.String_Activity_Sync_Result_With_Failed), successCount, failCount));
						builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
						((MainActivity) mActivity).deviceFragment.refresh();
					}
				}

				@Override
				public void onStatus(String text, int step, int total) {
					// Progress only updates the loading text; step and total are not shown.
					LoadingDialog.updateMessage(text);
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					// Errors hide the dialog and report through ErrorMessages without refreshing
					// the device list, unlike onSuccess and onFailed.
					LoadingDialog.hide();
					ErrorMessages.showError(errorCode, errorMessage);
				}
			});
		}
	}

	/**
	 * Resolves the device for a grid tap from its row and sends the tapped index to the menu for
	 * that model and firmware; the index meanings differ per menu.
	 */
	private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
		private final int row;

		public DeviceItemClickListener(int position) {
			row = position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// row is the list row captured at bind time. The clicked grid index is passed on as the
			// menu index.
			final String deviceName = devices.get(row).getDeviceName();
			final String fwVersion = devices.get(row).getFirmwareVersion();

			// Each case sets syncType before opening a menu, because that field is what a Sync
			// item or the find-device command sends.
			switch (deviceName) {
				case "MelriDor_CARE":
					syncType = AppState.DeviceType2.MelriDorCare;
					openCareMenu(position, deviceName);
					break;
				case "MelriDor_CAREONE":
					syncType = AppState.DeviceType2.MelriDorCareOne;
					openCareOneMenu(position, deviceName);
					break;
				case "MelriDor_CARE2":
					syncType = AppState.DeviceType2.MelriDorCare2HR;
					openCare2Menu(position, deviceName);
					break;
				case "MelriDor_CAREX":
					syncType = AppState.DeviceType2.MelriDorCareX;
					// Higher firmware adds menu items: for example "2.03.05" gets the seven-item
					// menu with Find me, "2.02.10" the six-item one ending in WeChat, and
					// "2.01.00" the five-item base menu.
					if (fwVersion.compareTo("2.03.01") >= 0) {
						openCareXFindMeMenu(position, deviceName);
					} else if (fwVersion.compareTo("2.02.01") >= 0) {
						openCareXWeChatMenu(position, deviceName);
					} else {
						openCareXMenu(position, deviceName);
					}
					break;
				case "MelriDor_CAREXe":
				case "MelriDor_CAREXc":
				case "MelriDor_CAREXu":
				case "MelriDor_CAREXz":
				case "MelriDor_CAREXPlusHR":
					// The five names share one menu and differ only in the sync type chosen here.
					if (deviceName.equalsIgnoreCase("MelriDor_CAREXPlusHR")) {
						syncType = AppState.DeviceType2.MelriDorCareXHR;
					} else if (deviceName.equalsIgnoreCase("MelriDor_CAREXe")) {
						syncType = AppState.DeviceType2.MelriDorCareXe;
					} else if (deviceName.equalsIgnoreCase("MelriDor_CAREXc")) {
						syncType = AppState.DeviceType2.MelriDorCareXc;
					} else if (deviceName.equalsIgnoreCase("MelriDor_CAREXu")) {
						syncType = AppState.DeviceType2.MelriDorCareXu;
					} else if (deviceName.equalsIgnoreCase("MelriDor_CAREXz")) {
						syncType = AppState.DeviceType2.MelriDorCareXz;
					}
					// From firmware 2.03.01 these models gain Find me at index 5; before that,
					// indexes 0 to 4 behave the same.
					if (fwVersion.compareTo("2.03.01") >= 0) {
						openCareXHrMenu(position, deviceName);
					} else {
						openCareXLegacyMenu(position, deviceName);
					}
					break;
				case "GoWatchXPRO":
					syncType = AppState.DeviceType2.GoWatchXPRO;
					// From firmware 1.03.01 the watch menu gains a WeChat item at index 3; indexes
					// 0 to 2 are the same in both menus.
					if (fwVersion.compareTo("1.03.01") >= 0) {
						openWatchXMenu(position, deviceName);
					} else {
						openWatchMenu(position, deviceName);
					}
					break;
				case "GoWatchXPRO2":
					syncType = AppState.DeviceType2.GoWatchXPRO2;
					openWatchXpro2Menu(position, deviceName);
					break;
				case "GoWatch110i":
					syncType = AppState.DeviceType2.GoWatch110i;
					if (fwVersion.compareTo("1.03.01") >= 0) {
						openWatchXMenu(position, deviceName);
					} else {
						openWatchMenu(position, deviceName);
					}
					break;
				case "GoWatch110iPlus":
					syncType = AppState.DeviceType2.GoWatch110iPlus;
					if (fwVersion.compareTo("1.03.01") >= 0) {
						openWatchXMenu(position, deviceName);
					} else {
						openWatchMenu(position, deviceName);
					}
					break;
				case "CareWatch":
					syncType = AppState.DeviceType2.CareWatch;
					if (fwVersion.compareTo("1.03.01") >= 0) {
						openWatchXMenu(position, deviceName);
					} else {
						openWatchMenu(position, deviceName);
					}
					break;
				case "GoWatch790":
					syncType = AppState.DeviceType2.GoWatch790;
					// No menu is consulted, so any grid item starts a sync.
					startSync();
					break;
				case "GoWatch820i":
					// The notification-capable type is the default and is replaced by the plain
					// 820i type when the device lacks notification support; that path syncs only
					// from index 0.
					syncType = AppState.DeviceType2.GoWatch820iSupportNotification;
					if (devices.get(row).isSupportNotification()) {
						if (fwVersion.compareTo("1.03.01") >= 0) {
							openWatch820iMenu(position, deviceName);
						} else {
							openWatch820iNotifyMenu(position, deviceName);
						}
					} else {
						syncType = AppState.DeviceType2.GoWatch820i;
						handleSyncItem(position);
					}
					break;
				case "SpovanPilot":
					syncType = AppState.DeviceType2.SpovanPilot;
					openWatchMenu(position, deviceName);
					break;
				case "MelriDor_Fit":
					syncType = AppState.DeviceType2.MelriDorFit;
					startSync();
					break;
				case "MelriDor_FitPlus":
					syncType = AppState.DeviceType2.MelriDorFitPlus;
					startSync();
					break;
				case "MelriDor_BloodPressureMonitor":
					syncType = AppState.DeviceType2.MelriDorPulse;
					startSync();
					break;
				default:
					// Reached only for names that also fail bindDeviceImage, whose rows are
					// hidden.
					Toast.makeText(mActivity, "device_img_error", Toast.LENGTH_SHORT).show();
					break;
			}
		}

		/**
		 * Two items only: index 0 syncs and index 1 opens settings when the controller is idle.
		 */
		private void openWatchXpro2Menu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Indexes 0 to 2 reuse openWatchMenu so their meaning matches older firmware; only index 3
		 * is new.
		 */
		private void openWatchXMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
				case 1: // Notification
				case 2: // Setting
					openWatchMenu(position, deviceName);
					break;
				case 3: // WeChat
					mActivity.startActivity(new Intent(mActivity, WeChatImgActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Notification settings open without the busy check, while device settings need the
		 * controller idle.
		 */
		private void openWatchMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				case 2: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Index 2 is WeChat here, since the 820i menu has no separate settings item.
		 */
		private void openWatch820iMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
				case 1: // Notification
					openWatch820iNotifyMenu(position, deviceName);
					break;
				case 2: // WeChat
					mActivity.startActivity(new Intent(mActivity, WeChatImgActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Index 0 goes through handleSyncItem so the sync path matches 820i units without
		 * notification support.
		 */
		private void openWatch820iNotifyMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					handleSyncItem(position);
					break;
				case 1: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Only index 0 does anything, so other taps on a sync-only row are ignored.
		 */
		private void handleSyncItem(int position) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				default:
					break;
			}
		}

		/**
		 * Order here is Sync, Clock, Notification, Setting; openCareOneMenu swaps the last two.
		 */
		private void openCare2Menu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Clock
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 2: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				case 3: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Setting is index 2 and Notification index 3, the reverse of the other Care menus.
		 */
		private void openCareOneMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Clock
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 2: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 3: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Indexes 0 to 4 match openCareXLegacyMenu and index 5 sends a find-device command.
		 */
		private void openCareXHrMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
				case 1: // Clock
				case 2: // Notification
				case 3: // Setting
				case 4: // WeChat
					openCareXLegacyMenu(position, deviceName);
					break;
				case 5: // Find me
					DeviceSettings deviceSettings = null;

					// The connection singletons are checked in a fixed order and the first
					// connected one picks which stored settings are read, independent of the
					// tapped row's name.
					if (CareXHrConnection.info.isConnected()) {
						deviceSettings = ContractHelper.getInstance(mActivity).getDeviceSettings("MelriDor_CAREXPlusHR");
					} else if (CareXeDevice.info.isConnected()) {
						deviceSettings = ContractHelper.getInstance(mActivity).getDeviceSettings("MelriDor_CAREXe");
					} else if (CareXcConnection.info.isConnected()) {
						deviceSettings = ContractHelper.getInstance(mActivity).getDeviceSettings("MelriDor_CAREXc");
					} else if (CareXuDevice.info.isConnected()) {
						deviceSettings = ContractHelper.getInstance(mActivity).getDeviceSettings("MelriDor_CAREXu");
					} else if (CareXzDevice.info.isConnected()) {
						deviceSettings = ContractHelper.getInstance(mActivity).getDeviceSettings("MelriDor_CAREXz");
					}

					// Null means no listed device is connected or no settings are stored under
					// that name; either way the user is told a connected Care is required.
					if (deviceSettings == null) {
						Toast.makeText(mActivity, mActivity.getString(R.string.String_Function_Need_Care_Connected), Toast.LENGTH_SHORT).show();
					} else {
						// Defaults used when the stored settings lack a findMyCare section or fail
						// to parse: enabled, 3 seconds, no repeat.
						boolean findMeIsEnable = true;
						int findMeVibrationSecond = 3;
						boolean findMeVibrationRepeat = false;

						// A JSON without findMyCare makes getJSONObject throw into the catch, so
						// the defaults stay; within the section, opt reads fall back per key to
						// the same defaults.
						try {
							JSONObject settings = new JSONObject(deviceSettings.getSettingsJson());
							if (settings.getJSONObject("findMyCare") != null) {
								findMeIsEnable = settings.getJSONObject("findMyCare").optBoolean("vibrationOnOff", true);
								findMeVibrationSecond = settings.getJSONObject("findMyCare").optInt("vibrationSecond", 3);
								findMeVibrationRepeat = settings.getJSONObject("findMyCare").optBoolean("vibrationRepeat", false);
							}
						} catch (Exception e) {
							// missing or invalid settings keep the defaults
						}

						if (findMeIsEnable) {
							// Sends the stored vibration length and repeat flag with the type
							// stored in syncType by the click that led here.
							CareCommands.findDevice(syncType, true, findMeVibrationSecond, findMeVibrationRepeat);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setMessage(R.string.String_Function_Current_Disable);
							builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK opens the device settings, where find my care is
									// switched on.
									openCareXHrMenu(3, deviceName);
								}
							});
							// A dialog shown on a finishing activity can fail, so it is skipped
							// then.
							if (!mActivity.isFinishing()) {
								builder.show();
							}
						}
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Base menu for the HR family: Sync, Clock, Notification, Setting, WeChat.
		 */
		private void openCareXLegacyMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Clock
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 2: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				case 3: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 4: // WeChat
					mActivity.startActivity(new Intent(mActivity, WeChatImgActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Indexes 0 to 5 reuse openCareXWeChatMenu; index 6 reads the "MelriDor_CAREX" settings
		 * and sends the find-device command only while CareXConnection reports a connection.
		 */
		private void openCareXFindMeMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
				case 1: // Clock
				case 2: // Notification
				case 3: // Setting
				case 4: // Help
				case 5: // WeChat
					openCareXWeChatMenu(position, deviceName);
					break;
				case 6: // Find me
					if (CareXConnection.info.isConnected()) {
						boolean findMeIsEnable = true;
						int findMeVibrationSecond = 3;
						boolean findMeVibrationRepeat = false;

						// The same parse-with-defaults rules as openCareXHrMenu apply, and any
						// exception keeps the defaults.
						DeviceSettings deviceSettings = ContractHelper.getInstance(mActivity).getDeviceSettings("MelriDor_CAREX");
						try {
							JSONObject settings = new JSONObject(deviceSettings.getSettingsJson());
							if (settings.getJSONObject("findMyCare") != null) {
								findMeIsEnable = settings.getJSONObject("findMyCare").optBoolean("vibrationOnOff", true);
								findMeVibrationSecond = settings.getJSONObject("findMyCare").optInt("vibrationSecond", 3);
								findMeVibrationRepeat = settings.getJSONObject("findMyCare").optBoolean("vibrationRepeat", false);
							}
						} catch (Exception e) {
							// missing or invalid settings keep the defaults
						}

						if (findMeIsEnable) {
							CareCommands.findDevice(syncType, true, findMeVibrationSecond, findMeVibrationRepeat);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setMessage(R.string.String_Function_Current_Disable);
							builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Reenters this menu with index 4, which runs the Help item of
									// openCareXMenu.
									openCareXFindMeMenu(4, deviceName);
								}
							});
							if (!mActivity.isFinishing()) {
								builder.show();
							}
						}
					} else {
						Toast.makeText(mActivity, mActivity.getString(R.string.String_Function_Need_Care_Connected), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Indexes 0 to 4 go to openCareXMenu and index 5 opens WeChat.
		 */
		private void openCareXWeChatMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
				case 1: // Clock
				case 2: // Notification
				case 3: // Setting
				case 4: // Help
					openCareXMenu(position, deviceName);
					break;
				case 5: // We chat
					mActivity.startActivity(new Intent(mActivity, WeChatImgActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Base CareX menu. Clock and Setting need the controller idle; Notification and Help open
		 * directly.
		 */
		private void openCareXMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Clock
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 2: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				case 3: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 4: // Help
					mActivity.startActivity(new Intent(mActivity, BandHelpActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}

		/**
		 * Same five items and order as openCareXMenu.
		 */
		private void openCareMenu(int position, String deviceName) {
			switch (position) {
				case 0: // Sync
					startSync();
					break;
				case 1: // Clock
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 2: // Notification
					mActivity.startActivity(new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName));
					break;
				case 3: // Setting
					if (ContractHelper.getController(mActivity).isBusy()) {
						showBusyToast();
					} else {
						mActivity.startActivity(new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName));
					}
					break;
				case 4: // Help
					mActivity.startActivity(new Intent(mActivity, BandHelpActivity.class).putExtra("DeviceName", deviceName));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One queued firmware lookup, tied to the row's update button and device at bind time. Both
	 * callbacks pop the queue head and start the next request, so the queue empties one request at
	 * a time.
	 */
	private class SyncCallback implements DataCallbacks.FirmwareCallback {
		private final TextView updateButton;
		private final DeviceInfo device;

		public SyncCallback(TextView updateButton, DeviceInfo device) {
			super();
			this.updateButton = updateButton;
			this.device = device;
		}

		public DeviceInfo getDevice() {
			return this.device;
		}

		@Override
		public void onSuccess(String fwVersion, String fwFileName, String fwChangeLog) {
			// Work is moved to the UI thread, which is where getView also touches the queue, the
			// flag and the button.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Clearing the flag first lets the check below start the next queued device.
					lookupRunning = false;
					if (pendingLookups.size() != 0) {
						pendingLookups.remove(0);
					}

					// Shows the button when the device's version sorts before the latest one; for
					// example "1.02.00" against "1.03.00" gives a negative result, so the button
					// is visible.
					boolean updateVisible = device.getFirmwareVersion().compareTo(fwVersion) < 0;
					// The force-update preference keeps the button visible even when no newer
					// version exists.
					updateButton.setVisibility(mActivity.getSharedPreferences("QAENG", mActivity.MODE_PRIVATE).getBoolean("enableForceUpdate", false) ?
							View.VISIBLE : updateVisible ? View.VISIBLE : View.GONE);
					// Stored on the model so the update button's click passes the new version and
					// change log to FirmwareUpdateActivity.
					device.setNewFirmwareVersion(fwVersion);
					device.setChangeLog(fwChangeLog);

					if (!lookupRunning && pendingLookups.size() != 0) {
						lookupRunning = true;
						repository.checkFirmware(mActivity, pendingLookups.get(0).getDevice().getDeviceName(), pendingLookups.get(0));
					}
				}
			});
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			// Unlike onSuccess, this runs on the calling thread, leaves the button as it was and
			// only pops the head and moves to the next device.
			lookupRunning = false;
			if (pendingLookups.size() != 0) {
				pendingLookups.remove(0);
			}
			if (!lookupRunning && pendingLookups.size() != 0) {
				lookupRunning = true;
				repository.checkFirmware(mActivity, pendingLookups.get(0).getDevice().getDeviceName(), pendingLookups.get(0));
			}
		}
	}
}
