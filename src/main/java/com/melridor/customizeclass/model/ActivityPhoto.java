/*
 * Holds one photo URL and converts it to and from a JSON object with a single "url" key, so
 * fromJson reads back what toJson writes.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo of an activity.
 */
public class ActivityPhoto {

    private String url = "";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static ActivityPhoto fromJson(JSONObject json) {
        ActivityPhoto photo = new ActivityPhoto();
        // A missing "url" key leaves an empty string; json must not be null.
        photo.url = json.optString("url");
        return photo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
