/*
 * Stand-in for com.hlmt.android.bt.BTScannerProvider of the hlmt blood-pressure-meter library: hands
 * out the one scanner (see BTScanner).
 */
package com.hlmt.android.bt;

import com.hlmt.android.bt.scan.BTScanner;

public class BTScannerProvider {
    private static BTScanner scanner;

    public static synchronized BTScanner getScanner() {
        if (scanner == null) {
            scanner = new BTScanner();
        }
        return scanner;
    }
}
