package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.melridor.contract.AppState;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.fragment.DeviceListFragment;

/**
 * The model picker: a category bar (band, watch, scale, blood pressure) over DeviceListFragment.
 * When the connect screen it opens comes back with RESULT_OK (the device was added), the picker
 * closes with RESULT_OK too, so the user is back on the device list.
 */
public class SelectDeviceActivity extends BaseTitleActivity implements RadioGroup.OnCheckedChangeListener {

    private DeviceListFragment deviceListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        setTitle(getString(R.string.device_add_title));

        deviceListFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.select_container);
        if (deviceListFragment == null) {
            deviceListFragment = new DeviceListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.select_container, deviceListFragment).commitNow();
        }
        RadioGroup categories = (RadioGroup) findViewById(R.id.select_categories);
        categories.setOnCheckedChangeListener(this);
        onCheckedChanged(categories, categories.getCheckedRadioButtonId());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        AppState.DeviceType category = AppState.DeviceType.band;
        if (checkedId == R.id.select_watch) {
            category = AppState.DeviceType.watch;
        } else if (checkedId == R.id.select_scale) {
            category = AppState.DeviceType.scale;
        } else if (checkedId == R.id.select_pulse) {
            category = AppState.DeviceType.pulse;
        }
        deviceListFragment.refreshDevices(category);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
