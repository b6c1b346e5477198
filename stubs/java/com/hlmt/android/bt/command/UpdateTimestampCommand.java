/*
 * Stand-in for com.hlmt.android.bt.command.UpdateTimestampCommand of the hlmt blood-pressure-meter
 * library: sets the meter's clock to the phone's time.
 */
package com.hlmt.android.bt.command;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;

public class UpdateTimestampCommand extends BTCommand {
    @Override
    public void answer(BTInfo meter) {
        Meter.clock = System.currentTimeMillis();
        handler.onTimestampUpdated(meter);
    }

    @Override
    public void timeout(BTInfo meter) {
        handler.onTimestampUpdateTimeout(meter);
    }
}
