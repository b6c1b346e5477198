/*
 * Holds one reading of systolic and diastolic pressure, pulse, a timestamp and an upload flag, and
 * turns it into a JSONObject and back. toJson and fromJson use the same five keys, so a record
 * survives a round trip; fromJson falls back to 0 or false for any absent key.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A blood pressure measurement.
 */
public class WorkoutRecord {

    /**
     * Starts at construction time; fromJson always replaces it.
     */
    private Date timestamp = new Date();
    private int systolic;             // mmHg
    private int diastolic;            // mmHg
    private int pulse;                // beats per minute
    private boolean uploaded = false;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Stored as epoch milliseconds so that fromJson can rebuild the same instant with new
            // Date(long).
            json.put("timestamp", timestamp.getTime());
            json.put("systolic", systolic);
            json.put("diastolic", diastolic);
            json.put("pulse", pulse);
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static WorkoutRecord fromJson(JSONObject json) {
        WorkoutRecord record = new WorkoutRecord();
        // optLong gives 0 when the key is absent, so a missing timestamp becomes Date(0) and not
        // an exception.
        record.timestamp = new Date(json.optLong("timestamp"));
        record.systolic = json.optInt("systolic");
        record.diastolic = json.optInt("diastolic");
        record.pulse = json.optInt("pulse");
        record.uploaded = json.optBoolean("uploaded");
        return record;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
