/*
 * Stand-in for com.hlmt.android.bt.handler.ConnectionHandler of the hlmt blood-pressure-meter
 * library: what a connection reports (see BTConnection).
 */
package com.hlmt.android.bt.handler;

import com.hlmt.android.bt.BTInfo;

public interface ConnectionHandler {
    void onConnected(BTInfo info);

    void onConnectionLost(BTInfo info);
}
