package com.melridor.bluetooth.common.callback;

import com.melridor.cloud.callback.CommentListeners;

import org.json.JSONArray;

/**
 * The listener of a sequence of uploads (activities, activity files, backups). As an
 * ActivityIdCallback it can be handed to the cloud client for each single upload.
 */
public abstract class DataCallbacks implements CommentListeners.ActivityIdCallback {

    public abstract void onComplete(int result, JSONArray response);

    public abstract void onError(int code, String message);

    public abstract void onItemUploaded();

    public abstract void onItemFailed();

    public abstract void onProgress(int current, int total);

    @Override
    public void onSuccess(int activityId, JSONArray response) {
        onComplete(activityId, response);
    }
}
