package com.melridor;

import android.app.Application;

import com.melridor.bluetooth.ble.connection.profile.ConnectionProfiles;
import com.melridor.bluetooth.controller.AlarmScheduler;

/**
 * Wires the app at process start: the app-wide Context for the scheduler, the dialogs and the
 * connections, then the periodic connection task.
 */
public class MelriDorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmScheduler.setAppContext(this);
        ConnectionProfiles.init(this);
        AlarmScheduler.startAlarm();
    }
}
