/*
 * Groups three SportTotal values, for run, swim and cycle, and nests the JSON of each under its
 * own key, reading them back the same way. Each field starts as an empty total and fromJson
 * replaces it, so none is ever null. The getters return the held objects, so callers change the
 * totals through them.
 */
package com.melridor.customizeclass.sport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The run, swim and cycle totals.
 */
public class SportTotals {

    private SportTotal runTotal = new SportTotal();
    private SportTotal swimTotal = new SportTotal();
    private SportTotal cycleTotal = new SportTotal();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("runTotal", runTotal.toJson());
            json.put("swimTotal", swimTotal.toJson());
            json.put("cycleTotal", cycleTotal.toJson());
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static SportTotals fromJson(JSONObject json) {
        SportTotals totals = new SportTotals();
        if (json != null) {
            // A missing or non-object key gives null, which SportTotal.fromJson turns into a zero
            // total.
            totals.runTotal = SportTotal.fromJson(json.optJSONObject("runTotal"));
            totals.swimTotal = SportTotal.fromJson(json.optJSONObject("swimTotal"));
            totals.cycleTotal = SportTotal.fromJson(json.optJSONObject("cycleTotal"));
        }
        return totals;
    }

    public SportTotal getRunTotal() {
        return runTotal;
    }

    public SportTotal getSwimTotal() {
        return swimTotal;
    }

    public SportTotal getCycleTotal() {
        return cycleTotal;
    }
}
