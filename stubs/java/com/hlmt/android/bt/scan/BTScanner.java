/*
 * Stand-in for com.hlmt.android.bt.scan.BTScanner of the hlmt blood-pressure-meter library, written
 * from PulseDeviceManager's calls. A scan looks for the stand-in Meter: if it is in range under one
 * of the target names it is reported after half a second; otherwise the scan times out after ten
 * seconds. Callbacks arrive on the main looper, as the library delivers them.
 */
package com.hlmt.android.bt.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;
import com.hlmt.android.bt.handler.ScanHandler;

import java.util.Vector;

public class BTScanner {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private ScanHandler handler;
    private Vector<String> targetNames = new Vector<>();
    private boolean running = false;

    private final Runnable findTask = new Runnable() {
        @Override
        public void run() {
            BTInfo meter = Meter.inRange;
            if (running && meter != null && targetNames.contains(meter.getDeviceName())) {
                handler.onDeviceFound(meter);
            }
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                running = false;
                mainHandler.removeCallbacks(findTask);
                handler.onScanTimeout();
            }
        }
    };

    /** Forgets the handler and the names unless a scan is running. */
    public void reset() {
        if (!running) {
            context = null;
            handler = null;
            targetNames = new Vector<>();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(ScanHandler handler) {
        this.handler = handler;
    }

    public void setTargetNames(Vector<String> names) {
        this.targetNames = names;
    }

    public void startScan() {
        if (context == null || handler == null) {
            throw new IllegalStateException("scanner not prepared");
        }
        stopScan();
        running = true;
        mainHandler.postDelayed(findTask, 500L);
        mainHandler.postDelayed(timeoutTask, 10000L);
    }

    public void stopScan() {
        boolean wasRunning = running;
        running = false;
        mainHandler.removeCallbacks(findTask);
        mainHandler.removeCallbacks(timeoutTask);
        if (wasRunning && handler != null) {
            handler.onScanFinished();
        }
    }
}
