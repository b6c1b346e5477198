/*
 * Edits and stores a band's daily alarm and sedentary reminder, then sends both to the band.
 * onCreate fills the controls from the per-device preferences. With nothing stored it falls back
 * to 07:00 Monday to Friday and a 09:00 to 18:00 window every 60 minutes. save writes the controls
 * back and, for a known device type, sends them. All times are kept as minutes since midnight,
 * converted by setMinutes and getMinutes.
 */
package com.melridor.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melridor.bluetooth.command.CareOneCommands;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;

/**
 * The band's alarm and its sedentary reminder for the device named by the "DeviceName" extra. The
 * choices are kept in the preferences "ClockFor<DeviceName>" and sent with the alarm and reminder
 * builders of CareOneCommands (only the CARE ONE has those frames). Saving is refused while a sync
 * runs.
 */
public class ClockActivity extends BaseTitleActivity {

    /**
     * Checkbox ids in the order used by the keys alarmDay0 to alarmDay6 and by the days array.
     */
    private static final int[] DAY_IDS = {R.id.clock_day_0, R.id.clock_day_1, R.id.clock_day_2, R.id.clock_day_3,
            R.id.clock_day_4, R.id.clock_day_5, R.id.clock_day_6};

    private DeviceType2 deviceType;
    private SharedPreferences preferences;
    private CheckBox alarmSwitch;
    private TimePicker alarmTime;
    private final CheckBox[] dayBoxes = new CheckBox[7];
    private CheckBox reminderSwitch;
    private TimePicker reminderStart;
    private TimePicker reminderEnd;
    private EditText reminderInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);
        setTitle(getString(R.string.String_Watch_Alarm_Tips));

        String deviceName = getIntent().getStringExtra("DeviceName");
        // save skips sending when this is null and only stores the choices.
        deviceType = ContractHelper.getDeviceType(deviceName, false);
        // Each device name gets its own preferences file, so two bands keep separate settings.
        preferences = getSharedPreferences("ClockFor" + deviceName, MODE_PRIVATE);

        alarmSwitch = (CheckBox) findViewById(R.id.clock_alarm_switch);
        alarmTime = (TimePicker) findViewById(R.id.clock_alarm_time);
        reminderSwitch = (CheckBox) findViewById(R.id.clock_reminder_switch);
        reminderStart = (TimePicker) findViewById(R.id.clock_reminder_start);
        reminderEnd = (TimePicker) findViewById(R.id.clock_reminder_end);
        reminderInterval = (EditText) findViewById(R.id.clock_reminder_interval);
        // In 24-hour view the pickers hold hours 0 to 23 directly, which the minute conversions
        // rely on.
        alarmTime.setIs24HourView(true);
        reminderStart.setIs24HourView(true);
        reminderEnd.setIs24HourView(true);

        // Stored: alarm minutes of the day, the days (Sunday first), the reminder window and
        // interval in minutes.
        alarmSwitch.setChecked(preferences.getBoolean("alarmOn", false));
        // The default of 420 minutes is 07:00.
        setMinutes(alarmTime, preferences.getInt("alarmTime", 7 * 60));
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = (CheckBox) findViewById(DAY_IDS[i]);
            // The default checks indexes 1 to 5, Monday to Friday with Sunday at 0.
            dayBoxes[i].setChecked(preferences.getBoolean("alarmDay" + i, i >= 1 && i <= 5));
        }
        reminderSwitch.setChecked(preferences.getBoolean("reminderOn", false));
        setMinutes(reminderStart, preferences.getInt("reminderStart", 9 * 60));
        // The defaults of 540 and 1080 minutes give 09:00 to 18:00.
        setMinutes(reminderEnd, preferences.getInt("reminderEnd", 18 * 60));
        reminderInterval.setText(String.valueOf(preferences.getInt("reminderInterval", 60)));

        findViewById(R.id.clock_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Nothing is stored or sent while the controller is busy; the toast names its busy state.
        if (ContractHelper.getController(this).isBusy()) {
            Toast.makeText(this, ContractHelper.getStateMessage(this, ContractHelper.getController(this).getBusyState()), Toast.LENGTH_SHORT).show();
            return;
        }
        int interval;
        try {
            // Any text that is not an integer, not only empty text, keeps the stored interval
            // (default 60).
            interval = Integer.parseInt(reminderInterval.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Nothing typed: the interval stays as it was.
            interval = preferences.getInt("reminderInterval", 60);
        }

        // One byte per day, 1 if checked, in the same Sunday-first order as the boxes.
        byte[] days = new byte[7];
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < 7; i++) {
            days[i] = (byte) (dayBoxes[i].isChecked() ? 1 : 0);
            editor.putBoolean("alarmDay" + i, dayBoxes[i].isChecked());
        }
        int alarmMinutes = getMinutes(alarmTime);
        int startMinutes = getMinutes(reminderStart);
        int endMinutes = getMinutes(reminderEnd);
        // apply writes in the background; the commands below use the local values, not the stored
        // ones.
        editor.putBoolean("alarmOn", alarmSwitch.isChecked())
                .putInt("alarmTime", alarmMinutes)
                .putBoolean("reminderOn", reminderSwitch.isChecked())
                .putInt("reminderStart", startMinutes)
                .putInt("reminderEnd", endMinutes)
                .putInt("reminderInterval", interval)
                .apply();

        if (deviceType != null) {
            // alarmMinutes * 60 turns minutes into seconds: 07:30 is 450 minutes, sent as 27000.
            CareOneCommands.sendAlarm(deviceType, 0, alarmSwitch.isChecked() ? 1 : 0, days, alarmMinutes * 60, 0);
            // The window and interval go as shorts in minutes; the largest time of day, 1439, fits
            // easily.
            CareOneCommands.sendReminder(deviceType, reminderSwitch.isChecked() ? 1 : 0, days,
                    (short) startMinutes, (short) endMinutes, (short) interval);
        }
        Toast.makeText(this, R.string.device_settings_saved, Toast.LENGTH_SHORT).show();
        // Closes after saving, even when nothing was sent.
        finish();
    }

    @SuppressWarnings("deprecation")
    private static void setMinutes(TimePicker picker, int minutes) {
        // 420 minutes sets hour 7 and minute 0.
        picker.setCurrentHour(minutes / 60);
        picker.setCurrentMinute(minutes % 60);
    }

    @SuppressWarnings("deprecation")
    private static int getMinutes(TimePicker picker) {
        // Inverse of setMinutes: 18:30 gives 18 * 60 + 30 = 1110.
        return picker.getCurrentHour() * 60 + picker.getCurrentMinute();
    }
}
