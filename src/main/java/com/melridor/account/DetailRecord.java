/*
 * Stores a pulse value with its time, source name and upload flag, and converts it to and from a
 * JSON object. The keys equal the field names, and the time is written as epoch milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A pulse (heart rate) measurement.
 */
public class DetailRecord {

    private Date timestamp = new Date();
    private int pulse;                // beats per minute
    private String sourceName = "";
    /**
     * Starts false, so a new measurement counts as not yet sent until setUploaded(true) is called.
     * toJson and fromJson both carry the flag, so it survives storage.
     */
    private boolean uploaded = false;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp.getTime());
            json.put("pulse", pulse);
            json.put("sourceName", sourceName);
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static DetailRecord fromJson(JSONObject json) {
        DetailRecord record = new DetailRecord();
        // A missing "timestamp" reads as 0, which dates the record at the epoch rather than at
        // load time. A missing pulse reads as 0 and a missing flag as false.
        record.timestamp = new Date(json.optLong("timestamp"));
        record.pulse = json.optInt("pulse");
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

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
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
