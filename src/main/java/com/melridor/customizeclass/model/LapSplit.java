/*
 * Stores one split as a list of strings and writes it as a JSON object whose "values" array holds
 * them in order, reading them back the same way.
 */
package com.melridor.customizeclass.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One pace split: values.get(0) is the distance, values.get(1) the time for it.
 */
public class LapSplit {

    private ArrayList<String> values = new ArrayList<>();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("values", new JSONArray(values));
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static LapSplit fromJson(JSONObject json) {
        LapSplit split = new LapSplit();
        JSONArray values = json.optJSONArray("values");
        if (values != null) {
            // Each array index adds exactly one string, with non-string items turned into text, so
            // the distance stays at position 0 and the time at 1.
            for (int i = 0; i < values.length(); i++) {
                split.values.add(values.optString(i));
            }
        }
        return split;
    }

    public List<String> getValues() {
        return values;
    }
}
