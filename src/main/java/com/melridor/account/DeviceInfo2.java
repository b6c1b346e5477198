/*
 * Holds the user's account names, body data and unit choice, and converts them to and from a JSON
 * object. toJson writes flat keys only. fromJson reads those flat keys first, then lets three
 * optional nested objects override some of them. One reader therefore accepts both the stored form
 * and the uploaded profile body.
 */
package com.melridor.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user profile: body data, unit system and account names.
 */
public class DeviceInfo2 {

    private static final String DATE = "yyyy-MM-dd";

    private long id;
    private int gid;
    private String username = "";
    private String nickname = "";
    /**
     * Defaults to the epoch. fromJson keeps that value when "birthday" is missing or not in
     * yyyy-MM-dd form.
     */
    private Date birthday = new Date(0);
    private String gender = "";          // "male" or "female"
    private boolean mother = false;
    /**
     * fromJson passes this value as the fallback, so a profile without any unit key stays
     * "metric".
     */
    private String unit = "metric";      // "metric" or another unit system
    private float height;                // cm
    private float weight;                // kg

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("gid", gid);
            json.put("username", username);
            json.put("nickname", nickname);
            // Only the date part is written, so any time of day in birthday is lost. Reading it
            // back gives midnight in the default time zone.
            json.put("birthday", new SimpleDateFormat(DATE, Locale.US).format(birthday));
            json.put("gender", gender);
            json.put("mother", mother);
            json.put("unit", unit);
            json.put("height", height);
            json.put("weight", weight);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    /**
     * Reads the keys toJson writes. The profile body the app uploads (goose.fullname,
     * runProfileSettings.unit, runMemberProfile.name/weight/height) is read as well.
     */
    public static DeviceInfo2 fromJson(JSONObject json) {
        DeviceInfo2 profile = new DeviceInfo2();
        profile.id = json.optLong("id");
        profile.gid = json.optInt("gid");
        profile.username = json.optString("username");
        profile.nickname = json.optString("nickname");
        try {
            // A missing key gives text that does not parse, so the ParseException path keeps the
            // epoch default.
            profile.birthday = new SimpleDateFormat(DATE, Locale.US).parse(json.optString("birthday"));
        } catch (ParseException e) {
            // Keeps the default.
        }
        profile.gender = json.optString("gender");
        profile.mother = json.optBoolean("mother");
        profile.unit = json.optString("unit", profile.unit);
        profile.height = (float) json.optDouble("height", 0);
        profile.weight = (float) json.optDouble("weight", 0);

        // The nested readers run after the flat ones and use the current value as the fallback, so
        // each nested key overrides only when present. For nickname the order is flat "nickname",
        // then goose.fullname, then runMemberProfile.name. With "A", "B" and "C" all present the
        // result is "C"; with only the first two it is "B".
        JSONObject goose = json.optJSONObject("goose");
        if (goose != null) {
            profile.nickname = goose.optString("fullname", profile.nickname);
        }
        JSONObject settings = json.optJSONObject("runProfileSettings");
        if (settings != null) {
            profile.unit = settings.optString("unit", profile.unit);
        }
        JSONObject member = json.optJSONObject("runMemberProfile");
        if (member != null) {
            profile.nickname = member.optString("name", profile.nickname);
            // Height and weight from the member object replace the flat values; a missing or
            // non-numeric member value keeps them.
            profile.height = (float) member.optDouble("height", profile.height);
            profile.weight = (float) member.optDouble("weight", profile.weight);
        }
        return profile;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isMother() {
        return mother;
    }

    public void setMother(boolean mother) {
        this.mother = mother;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
