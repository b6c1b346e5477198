/*
 * Stores a goal number for a date with an upload flag, and converts it to and from a JSON object
 * with the date in epoch milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The daily step goal.
 */
public class SampleRecord {

    private Date date = new Date();
    private int goal;
    /**
     * New entries start as not uploaded, and the flag survives a round trip through JSON.
     */
    private boolean uploaded = false;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("date", date.getTime());
            json.put("goal", goal);
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static SampleRecord fromJson(JSONObject json) {
        SampleRecord record = new SampleRecord();
        // A missing "date" reads as 0 and lands on the epoch. A missing goal reads as 0 and a
        // missing flag as false.
        record.date = new Date(json.optLong("date"));
        record.goal = json.optInt("goal");
        record.uploaded = json.optBoolean("uploaded");
        return record;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getGoal() {
        return goal;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
