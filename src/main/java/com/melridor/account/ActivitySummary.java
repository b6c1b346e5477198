/*
 * Keeps a start time, an end time and a weight, and maps them to and from a JSON object with both
 * times written as epoch milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A summary of one time range; the weight page stores a picked weight with it.
 */
public class ActivitySummary {

    /**
     * Both ends default to the moment of construction. fromJson instead sets a missing time to the
     * epoch, because optLong yields 0.
     */
    private Date startTime = new Date();
    private Date endTime = new Date();
    private float weight;             // kg

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("startTime", startTime.getTime());
            json.put("endTime", endTime.getTime());
            json.put("weight", weight);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static ActivitySummary fromJson(JSONObject json) {
        ActivitySummary record = new ActivitySummary();
        record.startTime = new Date(json.optLong("startTime"));
        record.endTime = new Date(json.optLong("endTime"));
        // Because of the 0 fallback, a missing or non-numeric weight reads as 0 kg. The double is
        // narrowed to float to match the field.
        record.weight = (float) json.optDouble("weight", 0);
        return record;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
