/*
 * Wraps one lap's pace so a lap serialises as an object with a single "lapPace" key, whose
 * contents LapPace writes and reads.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lap of an activity.
 */
public class LapActivity {

    private LapPace lapPace = new LapPace();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lapPace", lapPace.toJson());
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static LapActivity fromJson(JSONObject json) {
        LapActivity lap = new LapActivity();
        JSONObject pace = json.optJSONObject("lapPace");
        // Without a "lapPace" object the lap keeps an empty pace with no splits.
        if (pace != null) {
            lap.lapPace = LapPace.fromJson(pace);
        }
        return lap;
    }

    public LapPace getLapPace() {
        return lapPace;
    }
}
