/*
 * Keeps two lists of splits, per kilometre and per mile, and writes each as a JSON array of
 * LapSplit objects; fromJson fills fresh lists from those arrays, and the getters hand out the
 * same lists, so a caller's changes show up in the next toJson.
 */
package com.melridor.customizeclass.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The pace of an activity or of one lap, split per kilometre and per mile.
 */
public class LapPace {

    private ArrayList<LapSplit> kmSplits = new ArrayList<>();
    private ArrayList<LapSplit> mileSplits = new ArrayList<>();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("kmSplits", toArray(kmSplits));
            json.put("mileSplits", toArray(mileSplits));
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static LapPace fromJson(JSONObject json) {
        LapPace pace = new LapPace();
        readSplits(json.optJSONArray("kmSplits"), pace.kmSplits);
        readSplits(json.optJSONArray("mileSplits"), pace.mileSplits);
        return pace;
    }

    private static JSONArray toArray(ArrayList<LapSplit> splits) {
        JSONArray array = new JSONArray();
        for (LapSplit split : splits) {
            array.put(split.toJson());
        }
        return array;
    }

    private static void readSplits(JSONArray array, ArrayList<LapSplit> splits) {
        // A missing "kmSplits" or "mileSplits" array leaves that list empty.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject split = array.optJSONObject(i);
            // Entries that are not objects are skipped, so a split's list index can be lower than
            // its array index: an array of a number followed by one object gives a single split at
            // index 0.
            if (split != null) {
                splits.add(LapSplit.fromJson(split));
            }
        }
    }

    public ArrayList<LapSplit> getKmSplits() {
        return kmSplits;
    }

    public ArrayList<LapSplit> getMileSplits() {
        return mileSplits;
    }
}
