/*
 * Stand-in for com.hlmt.android.bt.handler.ScanHandler of the hlmt blood-pressure-meter library:
 * what a scan reports (see BTScanner).
 */
package com.hlmt.android.bt.handler;

import com.hlmt.android.bt.BTInfo;

public interface ScanHandler {
    void onDeviceFound(BTInfo info);

    void onScanFinished();

    void onScanTimeout();
}
