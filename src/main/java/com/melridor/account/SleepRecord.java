/*
 * Adds a source name and JSON conversion to the inherited night of sleep. toJson writes the
 * inherited date as "timestamp", the deep and light totals, and each segment through the segment
 * class's own toJson. fromJson fills the same inherited fields back. The segment class has the
 * same simple name as this class, so every use of it is written fully qualified.
 */
package com.melridor.account;

import com.melridor.data.model.DailySleepRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One stored night of sleep from one source (device).
 */
public class SleepRecord extends DailySleepRecord {

    private String sourceName = "";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", date.getTime());
            json.put("sourceName", sourceName);
            json.put("deepSleep", deepSleep);
            json.put("lightSleep", lightSleep);
            JSONArray segments = new JSONArray();
            // Segments keep their list order in the array, and fromJson restores that order.
            for (com.melridor.customizeclass.model.SleepRecord segment : sleepRecords) {
                segments.put(segment.toJson());
            }
            json.put("sleepRecords", segments);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static SleepRecord fromJson(JSONObject json) {
        SleepRecord record = new SleepRecord();
        record.date = new Date(json.optLong("timestamp"));
        record.sourceName = json.optString("sourceName");
        // Both totals are read as long values, and a missing key gives 0.
        record.deepSleep = json.optLong("deepSleep");
        record.lightSleep = json.optLong("lightSleep");
        JSONArray segments = json.optJSONArray("sleepRecords");
        // Entries that are not objects are skipped. Each remaining segment is appended to the list
        // the new record inherits.
        if (segments != null) {
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                if (segment != null) {
                    record.sleepRecords.add(com.melridor.customizeclass.model.SleepRecord.fromJson(segment));
                }
            }
        }
        return record;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
}
