/*
 * Callback interfaces through which cloud requests report back. Each pairs its own success method
 * with onError(code, message) and extends DataCallbacks.ErrorCallback, so any of them can be
 * passed wherever that error callback is expected.
 */
package com.melridor.cloud.callback;

import com.melridor.account.ActivityModel;
import com.melridor.bluetooth.callback.DataCallbacks;

import org.json.JSONArray;

/**
 * The result listeners of the cloud uploads.
 */
public class CommentListeners {

    public interface CloudSyncCallback extends DataCallbacks.ErrorCallback {
        void onSuccess();

        void onError(int code, String message);
    }

    public interface GroupRequestCallback extends DataCallbacks.ErrorCallback {
        void onSuccess(String json);

        void onError(int code, String message);
    }

    public interface PostCommentListener extends DataCallbacks.ErrorCallback {
        void onActivityUpdated(ActivityModel activity);

        void onError(int code, String message);
    }

    // activityId is -1 when the server already had the activity.
    public interface ActivityIdCallback extends DataCallbacks.ErrorCallback {
        void onSuccess(int activityId, JSONArray response);

        void onError(int code, String message);
    }
}
