/*
 * Wraps one SportTotals object under the single JSON key "sportTotals" and leaves both directions
 * of conversion to that class.
 */
package com.melridor.account;

import com.melridor.customizeclass.sport.SportTotals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sport profile: the sport totals of this week.
 */
public class ProfileRecord {

    private SportTotals sportTotals = new SportTotals();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sportTotals", sportTotals.toJson());
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static ProfileRecord fromJson(JSONObject json) {
        ProfileRecord record = new ProfileRecord();
        // The nested value goes to SportTotals.fromJson as given; optJSONObject yields null when
        // the key is absent or holds no object.
        record.sportTotals = SportTotals.fromJson(json.optJSONObject("sportTotals"));
        return record;
    }

    public SportTotals getSportTotals() {
        return sportTotals;
    }

    public void setSportTotals(SportTotals sportTotals) {
        this.sportTotals = sportTotals;
    }
}
