/*
 * Stand-in for com.hlmt.android.bt.command.record.GetRecordsCommand of the hlmt blood-pressure-meter
 * library: reads the meter's readings from an id on.
 */
package com.hlmt.android.bt.command.record;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;
import com.hlmt.android.bt.command.BTCommand;
import com.hlmt.model.data.RecordInfo;
import com.hlmt.model.data.RecordSet;

public class GetRecordsCommand extends BTCommand {
    private final int fromId;

    public GetRecordsCommand(int fromId) {
        this.fromId = fromId;
    }

    @Override
    public void answer(BTInfo meter) {
        RecordSet out = new RecordSet();
        for (long[] record : Meter.records) {
            if (record[0] >= fromId) {
                out.add(record);
            }
        }
        handler.onRecordsReceived(meter, new RecordInfo(Meter.records.size(), fromId), out);
    }

    @Override
    public void timeout(BTInfo meter) {
        handler.onReadRecordsTimeout(meter);
    }
}
