/*
 * Stores an SpO2 reading with its time, source name and upload flag. It maps them to and from a
 * JSON object whose keys equal the field names, with the time in epoch milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A blood oxygen (SpO2) measurement.
 */
public class IntervalRecord {

    private Date timestamp = new Date();
    /**
     * Kept as a whole number, which fromJson reads with optInt, giving 0 for a missing key.
     */
    private int spo2;                 // percent
    private String sourceName = "";
    private boolean uploaded = false;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp.getTime());
            json.put("spo2", spo2);
            json.put("sourceName", sourceName);
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static IntervalRecord fromJson(JSONObject json) {
        IntervalRecord record = new IntervalRecord();
        // Without "timestamp" the record is dated at the epoch, not at load time, because optLong
        // yields 0. A missing flag reads as false, so such a record counts as not uploaded.
        record.timestamp = new Date(json.optLong("timestamp"));
        record.spo2 = json.optInt("spo2");
        record.sourceName = json.optString("sourceName");
        record.uploaded = json.optBoolean("uploaded");
        return record;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
