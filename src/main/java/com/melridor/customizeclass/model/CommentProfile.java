/*
 * Maps the author's display name to and from a JSON object with one "name" key, the innermost
 * level of a comment's JSON.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile of a comment's author.
 */
public class CommentProfile {

    private String name = "";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static CommentProfile fromJson(JSONObject json) {
        CommentProfile profile = new CommentProfile();
        // A missing "name" key reads as an empty string; json must not be null.
        profile.name = json.optString("name");
        return profile;
    }

    public String getName() {
        return name;
    }
}
