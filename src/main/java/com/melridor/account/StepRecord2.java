/*
 * Holds the step total, distance and calories of one device at one time, plus a list of steps per
 * hour. It converts all of this to and from a JSON object. The hourly counts travel as a plain
 * JSON array of numbers, and their index order is kept both ways. Times are stored as epoch
 * milliseconds.
 */
package com.melridor.account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Steps of one device for one point in time (a day's total with its hourly counts).
 */
public class StepRecord2 {

    private Date timestamp = new Date();
    private int steps;
    private int distance;
    private int calories;
    private String deviceName = "";
    private String sourceName = "";
    /**
     * Positions in this list carry meaning, so fromJson keeps one entry per array slot. The code
     * does not tie the list's length or sum to steps.
     */
    private ArrayList<Integer> hourlySteps = new ArrayList<>();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp.getTime());
            json.put("steps", steps);
            json.put("distance", distance);
            json.put("calories", calories);
            json.put("deviceName", deviceName);
            json.put("sourceName", sourceName);
            // The JSONArray is built from the list's current contents in order; for example [120,
            // 0, 85] becomes a three-element array.
            json.put("hourlySteps", new JSONArray(hourlySteps));
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static StepRecord2 fromJson(JSONObject json) {
        StepRecord2 record = new StepRecord2();
        record.timestamp = new Date(json.optLong("timestamp"));
        record.steps = json.optInt("steps");
        record.distance = json.optInt("distance");
        record.calories = json.optInt("calories");
        record.deviceName = json.optString("deviceName");
        record.sourceName = json.optString("sourceName");
        JSONArray hours = json.optJSONArray("hourlySteps");
        if (hours != null) {
            for (int i = 0; i < hours.length(); i++) {
                // optInt gives 0 for a slot that is not a number. A bad entry therefore still
                // takes its place, and later hours keep their index.
                record.hourlySteps.add(hours.optInt(i));
            }
        }
        return record;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public ArrayList<Integer> getHourlySteps() {
        return hourlySteps;
    }

    /**
     * Stores the given list itself, so later changes to that list show up in this record.
     */
    public void setHourlySteps(ArrayList<Integer> hourlySteps) {
        this.hourlySteps = hourlySteps;
    }
}
