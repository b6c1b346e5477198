/*
 * Keeps static contexts and a flag, and schedules or cancels a repeating wake-up alarm that
 * broadcasts to ConnectionTask. An override context, when set, takes precedence over the app
 * context. startAlarm and stopAlarm build an identical PendingIntent (same target, request code
 * 0), so cancel matches the alarm that was set. alarmActive reflects only calls made through this
 * class.
 */
package com.melridor.bluetooth.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the periodic connection alarm.
 *
 */
public class AlarmScheduler {

	private static Context mAppContext = null;
	private static Context overrideContext = null;
	private static boolean alarmActive = false;
	
	public static Context getAppContext() {
		return AlarmScheduler.mAppContext;
	}

	public static void setAppContext(Context appContext) {
		AlarmScheduler.mAppContext = appContext;
	}

	public static void setOverrideContext(Context appContext) {
		AlarmScheduler.overrideContext = appContext;
	}
	
	private static Context getContext(){
		return (overrideContext != null ? overrideContext : mAppContext);
	}

	public static boolean isAlarmActive(){
		return alarmActive;
	}
	
    /**
     * Starts a periodic alarm that triggers the connection task.
     */
    public static void startAlarm(){

        // Requires a context to have been set first; unlike stopAlarm, there is no null check
        // here.
        final AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        final Intent i = new Intent(getContext(), ConnectionTask.class);
        final PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // First run after 20 seconds, then every 3 minutes.
        am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() +
                        20000L,
                180000L,
                pi);

        alarmActive = true;
    }

    /**
     * Stops the connection alarm.
     */
    public static void stopAlarm(){

        // Without any context nothing is cancelled, but the flag is still cleared.
        if(getContext() != null){
            final AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            final Intent i = new Intent(getContext(), ConnectionTask.class);
            final PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            am.cancel(pi);
        }
        alarmActive = false;
    }
}
