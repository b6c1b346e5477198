/*
 * Stand-in for com.hlmt.android.bt.command.record.DeleteRecordsCommand of the hlmt blood-pressure-meter
 * library: clears the meter's readings.
 */
package com.hlmt.android.bt.command.record;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;
import com.hlmt.android.bt.command.BTCommand;

public class DeleteRecordsCommand extends BTCommand {
    @Override
    public void answer(BTInfo meter) {
        int count = Meter.records.size();
        Meter.records.clear();
        handler.onRecordsDeleted(meter, count);
    }

    @Override
    public void timeout(BTInfo meter) {
        handler.onDeleteRecordsFailed(meter, 0);
    }
}
