/*
 * Stores a weight reading with its time and upload flag, and converts it to and from a JSON object
 * with the time in epoch milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A weight measurement.
 */
public class HeartRateRecord {

    private Date timestamp = new Date();
    private float weight;             // kg
    /**
     * New readings start as not uploaded, and the flag is carried through both toJson and
     * fromJson.
     */
    private boolean uploaded = false;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp.getTime());
            json.put("weight", weight);
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static HeartRateRecord fromJson(JSONObject json) {
        HeartRateRecord record = new HeartRateRecord();
        // A missing "timestamp" reads as 0 and dates the record at the epoch. A missing weight
        // reads as 0 through the optDouble fallback and is narrowed to float.
        record.timestamp = new Date(json.optLong("timestamp"));
        record.weight = (float) json.optDouble("weight", 0);
        record.uploaded = json.optBoolean("uploaded");
        return record;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
