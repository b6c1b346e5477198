/*
 * Turns a comment into nested JSON, with its author under "user" and that author's profile nested
 * again through CommentUser and CommentProfile, and reads the same shape back.
 */
package com.melridor.customizeclass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on an activity. time is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class CommentItem {

    private String time = "";
    private String content = "";
    private CommentUser user = new CommentUser();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            json.put("content", content);
            json.put("user", user.toJson());
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    public static CommentItem fromJson(JSONObject json) {
        CommentItem comment = new CommentItem();
        // Missing "time" or "content" keys leave empty strings, and the time text is kept as read,
        // not parsed.
        comment.time = json.optString("time");
        comment.content = json.optString("content");
        JSONObject user = json.optJSONObject("user");
        // Without a "user" object the default empty author stays, so getUser does not return null
        // after fromJson.
        if (user != null) {
            comment.user = CommentUser.fromJson(user);
        }
        return comment;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public CommentUser getUser() {
        return user;
    }
}
