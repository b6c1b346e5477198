/*
 * Holds one sleep segment's start, end and score and stores the two times as epoch milliseconds in
 * JSON, so fromJson rebuilds the same instants from the numbers toJson wrote.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One sleep segment. A score other than 0 is light sleep, 0 is deep sleep.
 */
public class SleepRecord {

    /**
     * The no-argument constructor leaves both times at the moment the object was created.
     */
    private Date startTime = new Date();
    private Date endTime = new Date();
    private int score;

    public SleepRecord() {
    }

    public SleepRecord(Date startTime, Date endTime, int score) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.score = score;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("startTime", startTime.getTime());
            json.put("endTime", endTime.getTime());
            json.put("score", score);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static SleepRecord fromJson(JSONObject json) {
        // Missing times read as 0, the epoch, and a missing score as 0, which counts as deep
        // sleep.
        return new SleepRecord(new Date(json.optLong("startTime")), new Date(json.optLong("endTime")), json.optInt("score"));
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public int getScore() {
        return score;
    }
}
