/*
 * Holds an activity count and a total distance for one sport and turns them into a JSON object
 * with the keys count and distance, then back again. fromJson accepts null or partial input and
 * gives zeros for anything that is missing.
 */
package com.melridor.customizeclass.sport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How many activities of one sport, and their total distance.
 */
public class SportTotal {

    private int count;
    private double distance;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("count", count);
            // put throws for a NaN or infinite distance, so the object then comes back with only
            // count.
            json.put("distance", distance);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static SportTotal fromJson(JSONObject json) {
        SportTotal total = new SportTotal();
        if (json != null) {
            total.count = json.optInt("count");
            // optInt and optDouble give 0 for a missing or non-numeric key, so {"count":3} reads
            // back as count 3 and distance 0.
            total.distance = json.optDouble("distance", 0);
        }
        return total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
