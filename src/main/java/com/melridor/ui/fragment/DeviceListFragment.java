/*
 * Shows a scrollable catalog of device models for one category and opens the connect screen for
 * the model the user taps. refreshDevices rebuilds the catalog through buildDevices and tells the
 * adapter to redraw. onItemClick maps the tapped row back to its entry and forwards that entry's
 * device id. The devices list is the one piece of state that buildDevices' results, the adapter
 * and the click handler all share.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melridor.contract.AppState;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ConnectDeviceActivity;
import com.melridor.ui.adapter.DeviceListAdapter2;
import com.melridor.ui.model.DeviceItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Single list object handed to the adapter in onCreateView. refreshDevices refills it in place
     * rather than reassigning it, so the reference the adapter received stays the one this
     * fragment edits, and click positions index into the same entries.
     */
    private List<DeviceItem> devices = new ArrayList<DeviceItem>();
    private DeviceListAdapter2 adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list view is built in code with no layout file; it fills its parent on a dark
        // background.
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setBackgroundColor(Color.parseColor("#1a1a1a"));
        // A new adapter is made each time the view is created, but always over the same devices
        // list, so items loaded by refreshDevices before the view existed still appear.
        adapter = new DeviceListAdapter2(getActivity(), devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return listView;
    }

    /**
     * Builds a fresh catalog for one category, listed in display order. Each entry carries a
     * title, a subtitle, a feature text, a picture resource and the device id string that is later
     * passed on when the entry is tapped.
     */
    public List<DeviceItem> buildDevices(AppState.DeviceType deviceType) {
        String subtitle;
        List<DeviceItem> deviceItems = new ArrayList<>();

        switch (deviceType) {
            case band:
                // With no attached activity the band case returns an empty list, since getString
                // needs the fragment to be attached.
                if (getActivity() == null) {
                    break;
                }
                // All band entries share this one subtitle, while the other categories use a
                // per-model subtitle string.
                subtitle = getString(R.string.String_Select_Device_Care);

                // Indices 0 to 5 each have a branch, so no null entry is added; for example i == 3
                // yields the entry with id "carex".
                for (int i = 0; i < 6; i++) {
                    DeviceItem device = null;
                    if (i == 0) {
                        //MelriDor CareX_XC
                        device = new DeviceItem(getString(R.string.String_MelriDor_Care_Xc), subtitle, getString(R.string.String_Select_Device_Care_Xc_Feature), R.drawable.increase_pic_carexc, "carexc");
                    } else if (i == 1) {
                        //MelriDor CareX_XE
                        device = new DeviceItem(getString(R.string.String_MelriDor_Care_Xe), subtitle, getString(R.string.String_Select_Device_Care_Xe_Feature), R.drawable.increase_pic_carexe, "carexe");
                    } else if (i == 2) {
                        //MelriDor CareX_HR
                        device = new DeviceItem(getString(R.string.String_MelriDor_Care_X_HR), subtitle, getString(R.string.String_Select_Device_CareX_HR_Feature), R.drawable.increase_pic_carexhr, "carexhr");
                    } else if (i == 3) {
                        //MelriDor CareX
                        device = new DeviceItem(getString(R.string.String_MelriDor_Care_X), subtitle, getString(R.string.String_Select_Device_CareX_Feature), R.drawable.increase_pic_carex, "carex");
                    } else if (i == 4) {
                        //MelriDor Care One
                        device = new DeviceItem(getString(R.string.String_MelriDor_Care_One), subtitle, getString(R.string.String_Select_Device_Care_One_Feature), R.drawable.increase_pic_careone, "careone");
                    } else if (i == 5) {
                        //MelriDor Care
                        device = new DeviceItem(getString(R.string.String_MelriDor_Care), subtitle, getString(R.string.String_Select_Device_Care_Feature), R.drawable.increase_pic_care, "care");
                    }

                    deviceItems.add(device);
                }
                break;
            case watch:
                // Seven watch entries; the final else takes index 6, so here too no entry is null.
                for (int i = 0; i < 7; i++) {
                    DeviceItem device = null;
                    if (i == 0) {
                        //X_PRO2
                        device = new DeviceItem(getString(R.string.String_GoWatch_XPRO2), getString(R.string.String_Select_Device_XPRO2_Feature_Title), getString(R.string.String_Select_Device_XPRO2_Feature), R.drawable.increase_pic_xpro2, "wxpro2");
                    } else if (i == 1) {
                        //790
                        device = new DeviceItem(getString(R.string.String_GoWatch_790), getString(R.string.String_Select_Device_790_Feature_Title), getString(R.string.String_Select_Device_790_Feature), R.drawable.increase_pic_790, "w790");
                    } else if (i == 2) {
                        //Care_Watch
                        device = new DeviceItem(getString(R.string.String_GoWatch_Care_Watch), getString(R.string.String_Select_Device_Care_Watch_Feature_Title), getString(R.string.String_Select_Device_Care_Watch_Feature), R.drawable.increase_pic_carewatch, "carewatch");
                    } else if (i == 3) {
                        //110i_PLUS
                        device = new DeviceItem(getString(R.string.String_GoWatch_110i_Plus), getString(R.string.String_Select_Device_110i_Plus_Feature_Title), getString(R.string.String_Select_Device_110i_Plus_Feature), R.drawable.increase_pic_110iplus, "w110iplus");
                    } else if (i == 4) {
                        //110i
                        device = new DeviceItem(getString(R.string.String_GoWatch_110i), getString(R.string.String_Select_Device_110i_Feature_Title), getString(R.string.String_Select_Device_110i_Feature), R.drawable.increase_pic_110i, "w110i");
                    } else if (i == 5) {
                        //X_PRO
                        device = new DeviceItem(getString(R.string.String_GoWatch_X_PRO), getString(R.string.String_Select_Device_X_PRO_Feature_Title), getString(R.string.String_Select_Device_X_PRO_Feature), R.drawable.increase_pic_xpro, "wxpro");
                    } else {
                        //820i
                        device = new DeviceItem(getString(R.string.String_GoWatch_820i), getString(R.string.String_Select_Device_820i_Feature_Title), getString(R.string.String_Select_Device_820i_Feature), R.drawable.increase_pic_820i, "w820i");
                    }

                    deviceItems.add(device);
                }
                break;
            case scale:
                // Two scale entries that reuse the same feature title and text, differing only in
                // name, picture and id ("fitplus" and "fit").
                for (int i = 0; i < 2; i++) {
                    DeviceItem device = null;
                    if (i == 0) {
                        device = new DeviceItem(getString(R.string.String_MelriDor_FitPlus), getString(R.string.String_Select_Device_FitPlus_Feature_Title), getString(R.string.String_Select_Device_FitPlus_Feature), R.drawable.increase_pic_fitplus, "fitplus");
                    } else {
                        device = new DeviceItem(getString(R.string.String_MelriDor_Fit), getString(R.string.String_Select_Device_FitPlus_Feature_Title), getString(R.string.String_Select_Device_FitPlus_Feature), R.drawable.increase_pic_fit, "fit");
                    }

                    deviceItems.add(device);
                }
                break;
            case pulse:
                // The single pulse entry has an empty feature text.
                DeviceItem pulse = new DeviceItem(getString(R.string.String_MelriDor_Pulse), getString(R.string.String_Select_Device_Pulse_Feature_Title), "", R.drawable.increase_pic_pulse, "pulse");
                deviceItems.add(pulse);
                break;
        }

        // A device type with no case in the switch falls through and yields an empty list.
        return deviceItems;
    }

    /**
     * Replaces the shown items with the catalog for the given category. If it runs before
     * onCreateView, the adapter is still null, so only the list is filled and the adapter picks it
     * up once it is created.
     */
    public void refreshDevices(AppState.DeviceType deviceType) {
        devices.clear();
        devices.addAll(buildDevices(deviceType));

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same devices list the adapter was given; the entry's id is the only
        // data passed on.
        String deviceId = devices.get(position).getDeviceId();

        Intent intent = new Intent(getActivity(), ConnectDeviceActivity.class);
        // The id travels under the extra key "deviceId", and the activity is started with request
        // code 0.
        intent.putExtra("deviceId", deviceId);
        startActivityForResult(intent, 0);
    }
}
