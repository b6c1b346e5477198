/*
 * Wraps one string key-value pair under the JSON keys "id" and "value". It reads them back with
 * optString, so missing keys give defaults instead of exceptions.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored state entry (key and value).
 */
public class SubEntityRecord {

    private String id = "";
    private String value = "";

    public JSONObject toJson() {
        // On a JSONException the keys put so far stay, and the object is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("value", value);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static SubEntityRecord fromJson(JSONObject json) {
        SubEntityRecord record = new SubEntityRecord();
        record.id = json.optString("id");
        record.value = json.optString("value");
        return record;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
