/*
 * Holds one activity and converts it to and from org.json objects. toJson writes the scalar fields
 * plus the nested record, pace, photos and comments, each through its own toJson. toExtendedJson
 * starts from that object and adds a "laps" array. fromJson reads both forms, so toJson output
 * gives an empty lap list while toExtendedJson output restores the laps. The three lists are
 * created with the instance and handed out by the getters, so callers edit them in place rather
 * than replace them.
 */
package com.melridor.account;

import com.melridor.customizeclass.model.ActivityPhoto;
import com.melridor.customizeclass.model.ActivityRecord;
import com.melridor.customizeclass.model.CommentItem;
import com.melridor.customizeclass.model.LapActivity;
import com.melridor.customizeclass.model.LapPace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One recorded activity (type 1 run, 2 cycle, 3 swim, 4 laps) with its totals, pace, photos
 * and comments.
 */
public class ActivityModel {

    private int activityId;
    private int type;
    private String title = "";
    private String startTime = "";
    private String dateSuffix = "";      // the part of startTime that the list leaves out
    private int dataFormat;
    /**
     * Record and pace start as empty objects and have no setters. fromJson replaces them only when
     * the JSON holds that key as an object; otherwise the fresh defaults remain.
     */
    private ActivityRecord record = new ActivityRecord();
    private LapPace pace = new LapPace();
    private ArrayList<ActivityPhoto> photos = new ArrayList<>();
    private ArrayList<CommentItem> comments = new ArrayList<>();
    private ArrayList<LapActivity> laps = new ArrayList<>();

    /**
     * Every field but the laps.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException keeps the keys written so far, and the method still returns the partly
        // filled object instead of failing.
        try {
            json.put("id", activityId);
            json.put("type", type);
            json.put("title", title);
            json.put("startTime", startTime);
            json.put("dateSuffix", dateSuffix);
            json.put("dataFormat", dataFormat);
            json.put("record", record.toJson());
            json.put("pace", pace.toJson());
            // Photos and comments keep their list order in the arrays, so fromJson rebuilds them
            // in the same order.
            JSONArray photoArray = new JSONArray();
            for (ActivityPhoto photo : photos) {
                photoArray.put(photo.toJson());
            }
            json.put("photos", photoArray);
            JSONArray commentArray = new JSONArray();
            for (CommentItem comment : comments) {
                commentArray.put(comment.toJson());
            }
            json.put("comments", commentArray);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    /**
     * toJson with the laps (the form of data format 4).
     */
    public JSONObject toExtendedJson() {
        // Reuses toJson so both forms share every key; only "laps" is added, after the rest.
        JSONObject json = toJson();
        try {
            JSONArray lapArray = new JSONArray();
            for (LapActivity lap : laps) {
                lapArray.put(lap.toJson());
            }
            json.put("laps", lapArray);
        } catch (JSONException e) {
            // Unable to put values.
        }
        return json;
    }

    /**
     * Reads toJson or toExtendedJson.
     */
    public static ActivityModel fromJson(JSONObject json) {
        // Missing scalar keys fall back to the opt defaults, so an object without "id" gives
        // activityId 0 rather than an error.
        ActivityModel model = new ActivityModel();
        model.activityId = json.optInt("id");
        model.type = json.optInt("type");
        model.title = json.optString("title");
        model.startTime = json.optString("startTime");
        model.dateSuffix = json.optString("dateSuffix");
        model.dataFormat = json.optInt("dataFormat");
        JSONObject record = json.optJSONObject("record");
        if (record != null) {
            model.record = ActivityRecord.fromJson(record);
        }
        JSONObject pace = json.optJSONObject("pace");
        if (pace != null) {
            model.pace = LapPace.fromJson(pace);
        }
        JSONArray array = json.optJSONArray("photos");
        // The array != null test in the loop condition makes a missing key skip the loop. Entries
        // that are not objects are dropped, so an array of one string and one object yields one
        // photo.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                model.photos.add(ActivityPhoto.fromJson(array.optJSONObject(i)));
            }
        }
        array = json.optJSONArray("comments");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                model.comments.add(CommentItem.fromJson(array.optJSONObject(i)));
            }
        }
        // Laps are read whenever the key exists, so the same reader serves both the plain and the
        // extended form.
        array = json.optJSONArray("laps");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                model.laps.add(LapActivity.fromJson(array.optJSONObject(i)));
            }
        }
        return model;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDateSuffix() {
        return dateSuffix;
    }

    public void setDateSuffix(String dateSuffix) {
        this.dateSuffix = dateSuffix;
    }

    public int getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(int dataFormat) {
        this.dataFormat = dataFormat;
    }

    public ActivityRecord getRecord() {
        return record;
    }

    public LapPace getPace() {
        return pace;
    }

    /**
     * Returns the live list, so additions made through it appear in the next toJson.
     */
    public ArrayList<ActivityPhoto> getPhotos() {
        return photos;
    }

    public List<CommentItem> getComments() {
        return comments;
    }

    public List<LapActivity> getLaps() {
        return laps;
    }
}
