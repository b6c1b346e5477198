/*
 * Edits two alerts and saves them to different stores. Find my phone is read from and written to a
 * shared preferences file. Find my care is shown and saved only when hasFindMyCare holds. For it,
 * save reads the band's settings JSON, replaces its findMyCare object, stores the whole JSON back
 * and pushes it to the band when connected. Both seconds bars use initSeconds, which maps progress
 * 0 to 9 onto 1 to 10 seconds, and save adds the 1 back.
 */
package com.melridor.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.pairing.DeviceSetupTask;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.DeviceController;
import com.melridor.database.entity.DeviceSettings;
import com.melridor.fit.ncsist.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of the device named by the "DeviceName" extra. Find my phone (what the phone does
 * when the band asks for it) goes to the preferences "findMyPhone"; Find my care (how a CARE X band
 * vibrates when the app looks for it) goes to the band's stored settings ("findMyCare"), which a
 * connected band then gets with CareCommands.updateSettings.
 */
public class DeviceSetActivity extends BaseTitleActivity {

    private DeviceType2 deviceType;
    private SharedPreferences findMyPhone;
    private CheckBox phoneSwitch;
    private SeekBar phoneSeconds;
    private CheckBox phoneSound;
    private CheckBox careSwitch;
    private SeekBar careSeconds;
    private CheckBox careRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set);
        setTitle(getString(R.string.String_Device_Action_Setting));

        // Null for an unknown name, and then hasFindMyCare is false and the care section is
        // hidden.
        deviceType = ContractHelper.getDeviceType(getIntent().getStringExtra("DeviceName"), false);
        // Mode 0 is MODE_PRIVATE.
        findMyPhone = getSharedPreferences("findMyPhone", 0);

        phoneSwitch = (CheckBox) findViewById(R.id.set_phone_switch);
        phoneSeconds = (SeekBar) findViewById(R.id.set_phone_seconds);
        phoneSound = (CheckBox) findViewById(R.id.set_phone_sound);
        // Defaults when nothing is stored: on, 3 seconds, sound on.
        phoneSwitch.setChecked(findMyPhone.getBoolean("findMyPhoneOnOff", true));
        initSeconds(phoneSeconds, (TextView) findViewById(R.id.set_phone_seconds_value), findMyPhone.getInt("findMyPhoneSecond", 3));
        phoneSound.setChecked(findMyPhone.getBoolean("findMyPhoneSound", true));

        careSwitch = (CheckBox) findViewById(R.id.set_care_switch);
        careSeconds = (SeekBar) findViewById(R.id.set_care_seconds);
        careRepeat = (CheckBox) findViewById(R.id.set_care_repeat);
        if (hasFindMyCare()) {
            // A band with no findMyCare object yet reads defaults from an empty one: on, 3
            // seconds, no repeat.
            JSONObject findMyCare = DeviceController.loadSettings(this, deviceType).optJSONObject("findMyCare");
            if (findMyCare == null) {
                findMyCare = new JSONObject();
            }
            careSwitch.setChecked(findMyCare.optBoolean("vibrationOnOff", true));
            initSeconds(careSeconds, (TextView) findViewById(R.id.set_care_seconds_value), findMyCare.optInt("vibrationSecond", 3));
            careRepeat.setChecked(findMyCare.optBoolean("vibrationRepeat", false));
        } else {
            // Other devices hide the whole care section, and save skips it by the same check.
            findViewById(R.id.set_care_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.set_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** The bands with the Find my care cell: CARE X and the CARE X HR, Xe, Xc, Xu, Xz. */
    private boolean hasFindMyCare() {
        return deviceType != null && deviceType != DeviceType2.MelriDorCare && DeviceSetupTask.isCareBand(deviceType);
    }

    private void save() {
        // Progress 0 to 9 is stored as seconds 1 to 10, so progress 4 saves 5.
        findMyPhone.edit()
                .putBoolean("findMyPhoneOnOff", phoneSwitch.isChecked())
                .putInt("findMyPhoneSecond", phoneSeconds.getProgress() + 1)
                .putBoolean("findMyPhoneSound", phoneSound.isChecked())
                .apply();

        if (hasFindMyCare()) {
            // The full settings are loaded so their other keys are kept; only findMyCare is
            // replaced.
            JSONObject settings = DeviceController.loadSettings(this, deviceType);
            try {
                // A new object, so findMyCare ends up holding exactly these three keys.
                JSONObject findMyCare = new JSONObject();
                findMyCare.put("vibrationOnOff", careSwitch.isChecked());
                findMyCare.put("vibrationSecond", careSeconds.getProgress() + 1);
                findMyCare.put("vibrationRepeat", careRepeat.isChecked());
                settings.put("findMyCare", findMyCare);
            } catch (JSONException e) {
                // Plain values always fit.
            }
            // The whole JSON is stored under the device type's name.
            ContractHelper.getInstance(this).saveDeviceSettings(
                    new DeviceSettings(ContractHelper.getDeviceTypeName(deviceType), settings.toString()));
            GattConnectionBase band = DeviceSetupTask.getConnection(deviceType);
            // Only a connected band gets the change now; otherwise it is only saved.
            if (band != null && band.isConnected()) {
                CareCommands.updateSettings(deviceType);
            }
        }
        Toast.makeText(this, R.string.device_settings_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /** A 1 to 10 seconds bar with its value shown beside it. */
    private void initSeconds(SeekBar bar, final TextView valueView, int seconds) {
        // Max 9 gives progress 0 to 9, shown as 1 to 10 seconds.
        bar.setMax(9);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueView.setText(getString(R.string.device_set_seconds, progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Out-of-range values are clamped: 0 shows 1 second and 15 shows 10.
        bar.setProgress(Math.max(1, Math.min(10, seconds)) - 1);
        // Set here because setProgress does not call the listener when the progress does not
        // change, as with 1 second on a bar still at 0.
        valueView.setText(getString(R.string.device_set_seconds, bar.getProgress() + 1));
    }
}
