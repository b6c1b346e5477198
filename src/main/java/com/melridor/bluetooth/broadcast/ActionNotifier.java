package com.melridor.bluetooth.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends an in-app broadcast with one payload: a text under "RECEIVE_STRING" or a number under
 * "RECEIVE_INTEGER". A null context sends nothing.
 */
public class ActionNotifier {
    public static void sendAction(Context context, String action, String payload) {
        if (context == null) return;
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("RECEIVE_STRING", payload);
        context.sendBroadcast(intent);
    }

    public static void sendActionCode(Context context, String action, int code) {
        if (context == null) return;
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("RECEIVE_INTEGER", code);
        context.sendBroadcast(intent);
    }
}
