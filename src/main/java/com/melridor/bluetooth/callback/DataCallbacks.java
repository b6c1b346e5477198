/*
 * Declares the result listeners for data reads, each extending ErrorCallback, so one
 * implementation takes either a typed success result or a failure code and message. The interfaces
 * differ only in their onSuccess argument: a record, a list of records, a JSONArray, a JSON
 * string, three firmware strings, or a bitmap with text.
 */
package com.melridor.bluetooth.callback;

import android.graphics.Bitmap;

import com.melridor.account.ActivityModel;
import com.melridor.account.DetailRecord;
import com.melridor.account.DeviceInfo2;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.ProfileRecord;
import com.melridor.account.SampleRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.account.WorkoutRecord;

import org.json.JSONArray;

import java.util.List;

/**
 * The result listeners of the data reads. Each one also takes the error of its request.
 */
public class DataCallbacks {

    /**
     * The failure half shared by every listener below: a numeric code plus a text message.
     */
    public interface ErrorCallback {
        void onError(int code, String message);
    }

    // The user profile.
    public interface Listener extends ErrorCallback {
        void onSuccess(DeviceInfo2 profile);
    }

    /**
     * Its items are StepRecord2, while StepsCallback takes StepRecord, so the two listeners are
     * not interchangeable.
     */
    public interface StepListener extends ErrorCallback {
        void onSuccess(List<StepRecord2> records);
    }

    // The daily step goals.
    public interface SyncProgressCallback extends ErrorCallback {
        void onSuccess(List<SampleRecord> records);
    }

    public interface SleepListener extends ErrorCallback {
        void onSuccess(List<SleepRecord> records);
    }

    /**
     * Its records are HeartRateRecord items.
     */
    public interface WeightListener extends ErrorCallback {
        void onSuccess(List<HeartRateRecord> records);
    }

    // The mood entries.
    public interface StepsCallback extends ErrorCallback {
        void onSuccess(List<StepRecord> records);
    }

    public interface WorkoutsCallback extends ErrorCallback {
        void onSuccess(List<WorkoutRecord> records);
    }

    public interface DetailsCallback extends ErrorCallback {
        void onSuccess(List<DetailRecord> records);
    }

    public interface IntervalsCallback extends ErrorCallback {
        void onSuccess(List<IntervalRecord> records);
    }

    /**
     * Takes a whole list, while ActivityCallback takes a single ActivityModel.
     */
    public interface ActivityListCallback extends ErrorCallback {
        void onSuccess(List<ActivityModel> activities);
    }

    public interface JsonArrayCallback extends ErrorCallback {
        void onSuccess(JSONArray array);
    }

    public interface ProfileCallback extends ErrorCallback {
        void onSuccess(ProfileRecord record);
    }

    public interface ActivityCallback extends ErrorCallback {
        void onSuccess(ActivityModel activity);
    }

    /**
     * Same shape as RankingGroupCallback and JsonStringListener: the result is an unparsed JSON
     * string that the implementer parses.
     */
    public interface RankingDataCallback extends ErrorCallback {
        void onSuccess(String json);
    }

    public interface RankingGroupCallback extends ErrorCallback {
        void onSuccess(String json);
    }

    public interface JsonStringListener extends ErrorCallback {
        void onSuccess(String json);
    }

    /**
     * Three strings in this order: the newest version, its date, then its change text.
     */
    public interface FirmwareCallback extends ErrorCallback {
        void onSuccess(String latestVersion, String latestDate, String changes);
    }

    public interface SocialNetworksCallback extends ErrorCallback {
        void onSuccess(JSONArray networks);
    }

    /**
     * Delivers an Android Bitmap together with a text.
     */
    public interface ImageListener extends ErrorCallback {
        void onSuccess(Bitmap image, String text);
    }
}
