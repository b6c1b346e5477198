/*
 * Stores a mood string and a comment for a point in time with an upload flag. It converts the
 * entry to and from a JSON object whose keys equal the field names, with the time in epoch
 * milliseconds.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A mood entry: the mood ("bad", "okay" or good) and a comment.
 */
public class StepRecord {

    private Date timestamp = new Date();
    /**
     * Kept as free text. Neither conversion checks it against a fixed set, so any string is stored
     * and read back unchanged.
     */
    private String mood = "";
    private String comment = "";
    private boolean uploaded = false;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp.getTime());
            json.put("mood", mood);
            json.put("comment", comment);
            json.put("uploaded", uploaded);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static StepRecord fromJson(JSONObject json) {
        StepRecord record = new StepRecord();
        // A missing "timestamp" reads as 0 and dates the entry at the epoch. Missing text keys
        // give default strings, and a missing flag gives false.
        record.timestamp = new Date(json.optLong("timestamp"));
        record.mood = json.optString("mood");
        record.comment = json.optString("comment");
        record.uploaded = json.optBoolean("uploaded");
        return record;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMood() {
        return mood;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
