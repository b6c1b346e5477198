/*
 * Lists the paired devices read through DataRepository, one DeviceListAdapter row per stored
 * entry, and lets the user remove one by swiping or add one through SelectDeviceActivity.
 * refresh() refills two parallel lists at the same indexes: the display rows and the stored
 * DeviceInfo entries they came from. Because of this, a row position from the list view picks its
 * stored entry in confirmRemove. Removal asks for confirmation and collects every entry with the
 * same name from ContractHelper. It hands them to DataSyncManager with the Cloud target under a
 * loading dialog, and refreshes on success.
 */
package com.melridor.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.DeviceSetupTask;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.SelectDeviceActivity;
import com.melridor.ui.adapter.DeviceListAdapter;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Devices tab: the paired devices from the database, one DeviceListAdapter row each. A swipe
 * on a row offers to remove the device (the server's delete, then the local one); the add button
 * opens the model picker, and the list is read again when the picker returns, when the tab is
 * shown again and after a sync (refresh()).
 */
public class DeviceFragment extends Fragment {

    /**
     * Request code for the model picker. onActivityResult refreshes on it whatever the result
     * code, so a cancelled pick also rereads the list.
     */
    private static final int REQUEST_ADD_DEVICE = 1;

    /**
     * Display rows handed to the adapter. refresh() clears and refills this same list instance and
     * then notifies the adapter, so the field is never reassigned.
     */
    private final List<com.melridor.ui.model.DeviceInfo> rows = new ArrayList<>();
    /**
     * Stored entries in the same order as rows: index i here is the source of row i, which
     * confirmRemove relies on.
     */
    private final List<DeviceInfo> storedDevices = new ArrayList<>();
    private DeviceListAdapter adapter;
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        SwipeMenuListView listView = (SwipeMenuListView) view.findViewById(R.id.device_list);
        emptyView = view.findViewById(R.id.device_empty);
        // The adapter gets the rows field itself, which refresh() later refills in place.
        adapter = new DeviceListAdapter(rows, getActivity(), listView);
        listView.setAdapter(adapter);
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem removeItem = new SwipeMenuItem(getActivity());
                removeItem.setTitle(R.string.device_remove);
                removeItem.setTitleColor(Color.WHITE);
                removeItem.setBackground(new ColorDrawable(Color.parseColor("#D32F2F")));
                // The remove button is 90 dp wide, converted to pixels for the current screen.
                removeItem.setWidth(ErrorMessages.dpToPx(getActivity(), 90));
                menu.addMenuItem(removeItem);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                confirmRemove(position);
                // Returning false lets the swipe menu close after the tap; the dialog then decides
                // whether anything is removed.
                return false;
            }
        });
        view.findViewById(R.id.add_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), SelectDeviceActivity.class), REQUEST_ADD_DEVICE);
            }
        });
        // The first fill happens here, after the adapter and empty view exist, so refresh() can
        // update both.
        refresh();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again after a hide, since the devices may have changed while another tab was
        // visible.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_DEVICE) {
            refresh();
        }
    }

    /** Reads the paired devices and their connection state again. */
    public void refresh() {
        // Without an attached activity there is no context for the database read, so the lists are
        // left unchanged.
        if (getActivity() == null) {
            return;
        }
        rows.clear();
        storedDevices.clear();
        for (DeviceInfo device : new DataRepository().getDevices(getActivity())) {
            storedDevices.add(device);
            rows.add(toRow(device));
        }
        // Before onCreateView the adapter is null; the lists are still refilled, and
        // onCreateView's own refresh() shows them. The empty view is visible only with zero rows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a display row from a stored entry. Device JSON that fails to parse becomes an empty
     * object, so supportNotification falls back to false and firmware and serial to empty strings.
     * The battery text is trimmed and parsed, so " 85 " gives 85. Text that is not a number, or a
     * null value, lands in the catch and gives 0, which the row treats as hidden.
     */
    private com.melridor.ui.model.DeviceInfo toRow(DeviceInfo device) {
        JSONObject details;
        try {
            details = new JSONObject(device.getDeviceJson());
        } catch (JSONException e) {
            details = new JSONObject();
        }
        boolean supportNotification = details.optBoolean("supportNotification", false);
        int battery;
        try {
            battery = Integer.parseInt(device.getBatteryLevel().trim());
        } catch (RuntimeException e) {
            battery = 0;
        }
        // The 820i that shows notifications is the one that speaks the new protocol.
        return new com.melridor.ui.model.DeviceInfo(device.getDeviceName(),
                details.optString("firmwareVersion", ""), details.optString("serialNumber", ""), battery,
                isConnected(device.getDeviceName(), supportNotification), supportNotification, supportNotification);
    }

    /**
     * Picks the connection by the device type ContractHelper derives from the name and
     * notification flag. An unknown type counts as disconnected, and MelriDorCare2HR asks
     * BleConnectionHelper. Every other type asks the GATT connection that DeviceSetupTask holds
     * for it, and counts as disconnected when there is none.
     */
    private static boolean isConnected(String deviceName, boolean supportNotification) {
        DeviceType2 type = ContractHelper.getDeviceType(deviceName, supportNotification);
        if (type == null) {
            return false;
        }
        if (type == DeviceType2.MelriDorCare2HR) {
            return BleConnectionHelper.isConnected();
        }
        GattConnectionBase connection = DeviceSetupTask.getConnection(type);
        return connection != null && connection.isConnected();
    }

    private void confirmRemove(int position) {
        // The final local keeps this entry for the dialog's button even if refresh() refills
        // storedDevices before the tap.
        final DeviceInfo device = storedDevices.get(position);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.String_Help_Device_Remove_Device_Tips_Title)
                .setMessage(getString(R.string.device_remove_confirm, ContractHelper.getDeviceDisplayName(getActivity(), device.getDeviceName())))
                .setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDevice(device);
                    }
                })
                .setNegativeButton(R.string.String_Cancel, null)
                .show();
    }

    /**
     * Deletes every stored row of the device's name on the server, then in the database, then
     * shows the list again.
     */
    private void removeDevice(DeviceInfo device) {
        final FragmentActivity activity = getActivity();
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        // Matches by name over ContractHelper's device list, so every stored entry with that name
        // goes to the delete, not only the tapped one.
        for (DeviceInfo stored : ContractHelper.getInstance(activity).getDevices()) {
            if (stored.getDeviceName().equals(device.getDeviceName())) {
                devices.add(stored);
            }
        }
        LoadingDialog.show(activity, false);
        new DataSyncManager().removeDevices(activity, DataSyncManager.SyncTarget.Cloud, devices, new CommentListeners.CloudSyncCallback() {
            @Override
            public void onSuccess() {
                // The dialog and list update are posted to the UI thread, whatever thread the
                // callback runs on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.hide();
                        refresh();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.hide();
                ErrorMessages.showError(code, message);
            }
        });
    }
}
