/*
 * Keeps an activity's duration and distance and maps them to the "duration" and "distance" keys of
 * a JSON object, so a record written by toJson reads back through fromJson.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The totals of an activity.
 */
public class ActivityRecord {

    private long duration;       // seconds
    private double distance;     // metres

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("duration", duration);
            // A NaN or infinite distance makes put throw, so the object keeps "duration" but has
            // no "distance".
            json.put("distance", distance);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static ActivityRecord fromJson(JSONObject json) {
        ActivityRecord record = new ActivityRecord();
        // Missing keys read as 0.
        record.duration = json.optLong("duration");
        record.distance = json.optDouble("distance", 0);
        return record;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
