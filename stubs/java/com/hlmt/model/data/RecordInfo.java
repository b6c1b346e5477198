/*
 * Stand-in for com.hlmt.model.data.RecordInfo of the hlmt blood-pressure-meter library: how many
 * readings the meter holds and from which id a read started.
 */
package com.hlmt.model.data;

public class RecordInfo {
    public final int total;
    public final int fromId;

    public RecordInfo(int total, int fromId) {
        this.total = total;
        this.fromId = fromId;
    }
}
