/*
 * Converts a comment author, an avatar URL plus a nested profile, to and from JSON, handing the
 * profile part to CommentProfile so both directions use the same "profile" shape.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The author of a comment.
 */
public class CommentUser {

    private String avatarUrl = "";
    private CommentProfile profile = new CommentProfile();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("avatarUrl", avatarUrl);
            json.put("profile", profile.toJson());
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static CommentUser fromJson(JSONObject json) {
        CommentUser user = new CommentUser();
        user.avatarUrl = json.optString("avatarUrl");
        JSONObject profile = json.optJSONObject("profile");
        // When "profile" is absent or not an object, the empty default profile is kept rather than
        // set to null.
        if (profile != null) {
            user.profile = CommentProfile.fromJson(profile);
        }
        return user;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public CommentProfile getProfile() {
        return profile;
    }
}
