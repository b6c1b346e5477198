/*
 * Stand-in for com.hlmt.android.bt.BTConnection of the hlmt blood-pressure-meter library, written from
 * PulseDeviceManager's calls: a link to the stand-in Meter. connect() succeeds when that meter is in
 * range under the same address; each command sent is answered by the meter (or times out after five
 * seconds when it is silent). Everything is reported on the main looper, as the library does.
 */
package com.hlmt.android.bt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hlmt.android.bt.command.BTCommand;
import com.hlmt.android.bt.handler.ConnectionHandler;

public class BTConnection {
    private final BTInfo info;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectionHandler handler;
    private boolean autoReconnect = true;
    private boolean connected = false;

    public BTConnection(BTInfo info, Context context) {
        this.info = info;
        this.context = context;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setHandler(ConnectionHandler handler) {
        this.handler = handler;
    }

    private boolean meterInRange() {
        return Meter.inRange != null && Meter.inRange.getDeviceAddress().equals(info.getDeviceAddress());
    }

    public void connect() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connected = meterInRange();
                if (connected) {
                    handler.onConnected(info);
                } else {
                    handler.onConnectionLost(info);
                }
            }
        }, 300L);
    }

    public boolean isConnected() {
        return connected;
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
        connected = false;
    }

    public void send(final BTCommand command) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connected && !meterInRange()) {
                    connected = false;
                    handler.onConnectionLost(info);
                    if (autoReconnect) {
                        connect();
                    }
                }
                if (!connected) {
                    command.getCommandHandler().onError("not connected");
                } else if (Meter.answering) {
                    command.answer(info);
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            command.timeout(info);
                        }
                    }, 5000L);
                }
            }
        }, 100L);
    }
}
