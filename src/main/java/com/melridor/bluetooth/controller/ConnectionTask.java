package com.melridor.bluetooth.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.bluetooth.ble.connection.ReconnectMechanism;

/**
 * The periodic connection task that AlarmScheduler's alarm fires (20 s after startAlarm, then every
 * 3 minutes): it reconnects the paired devices that have dropped.
 */
public class ConnectionTask extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReconnectMechanism.startReconnect(context, null);
    }
}
