/*
 * Moves health, device, activity and account data between the app, its local database through
 * ContractHelper, and a remote API through DataUpdateApi. Most public methods take a SyncTarget.
 * Database writes locally on the caller's thread. Cloud starts a worker thread that builds a JSON
 * body from the records and the CurrentAccount preferences, sends it, and for several record types
 * then stores the marked records locally. Most cloud requests log in again at most once through
 * AuthRetryHelper and then repeat themselves with isRetry set. The activity, track-file, backup
 * and summary-sharing sequences keep their position in instance fields, which their public entry
 * methods reset.
 */
package com.melridor.bluetooth.pairing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melridor.cloud.callback.CommentListeners.CloudSyncCallback;
import com.melridor.bluetooth.common.callback.DataCallbacks;
import com.melridor.bluetooth.callback.DataCallbacks.ErrorCallback;
import com.melridor.cloud.callback.CommentListeners.GroupRequestCallback;
import com.melridor.cloud.callback.CommentListeners.PostCommentListener;
import com.melridor.bluetooth.callback.ConnectCallback.ConnectResultListener;
import com.melridor.bluetooth.callback.DataCallbacks.ActivityCallback;
import com.melridor.contract.ContractHelper;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.account.ActivityModel;
import com.melridor.account.ActivitySummary;
import com.melridor.account.DetailRecord;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.account.EntityRecord;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.SampleRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.account.SubEntityRecord;
import com.melridor.account.WorkoutRecord;
import com.melridor.sync.api.DataUpdateApi;
import com.melridor.sync.auth.AuthRetryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps a single apiClient and one set of sequence fields for every method below.
 * Worker threads started by any method read and update these fields. Two sequences running at the
 * same time on one instance would therefore move the same currentIndex and write to the same
 * resultCodes.
 */
public class DataSyncManager {

    /**
     * Built by the first worker thread that finds it null, with its cookie read from the AuthToken
     * preference. It is then reused by every later request, and the retry listeners give it a
     * fresh cookie after each login.
     */
    private DataUpdateApi apiClient = null;
    /**
     * Position in the list being uploaded by sendActivities, sendActivityFiles or sendBackup. It
     * advances in their onComplete, and for backups also after a second 500. uploadActivities,
     * uploadActivityFiles and uploadBackup reset it to 0; retries do not, so a retry resends the
     * same position.
     */
    private int currentIndex = 0;
    /**
     * Result from the latest onComplete of a backup run; finishUpload passes it on when no file
     * failed.
     */
    private int lastResultCode;
    /**
     * Codes from each onComplete whose result is not -1, in upload order; the caller's final
     * onComplete receives this array.
     */
    private JSONArray resultCodes = new JSONArray();
    /**
     * Positions, in the backup folder listing, of files that still got 500 after logging in again.
     * finishUpload reports how many there are, and deleteFailedBackups deletes the files at those
     * positions.
     */
    private ArrayList<Integer> failedIndices;
    /**
     * Set by uploadBackup. It chooses the device subfolder read by currentBackupPath and
     * deleteFailedBackups.
     */
    private DeviceType2 deviceType;
    public final int maxRetries = 2;
    public final int batchLimit = 5;
    public final int threadCount = 4;
    public final int defaultTimeout = 42;
    /**
     * Position of the next summary that postSummaryToQzone posts. shareSummaries resets it to 0,
     * and each accepted post advances it.
     */
    private int qzoneIndex = 0;

    /**
     * Cloud first sends to the server. For profile, weight, pulse, SpO2, goal, mood, BP and device
     * data it then stores the records locally as well. Database only touches the local tables.
     */
    public enum SyncTarget {
        Cloud,
        Database,
    }

    /**
     * The Cloud answer arrives later on a worker thread. The Database answer is given
     * synchronously, before this method returns. A null target makes the enum switch throw
     * NullPointerException, so the 612 default runs only for an enum value that has no case.
     */
    public void uploadProfile(final Context context, SyncTarget target, DeviceInfo2 profile, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                // isRetry starts false, which allows one login and repeat if the server answers
                // 401.
                sendProfile(context, profile, false, callback);
                break;
            case Database:
                storeProfile(context, profile, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs saveDeviceInfo2 to report at least one affected row. Zero or a negative count
     * is reported as 616 with the count in the message, e.g. "Affect row : 0".
     */
    private void storeProfile(final Context context, final DeviceInfo2 profile, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).saveDeviceInfo2(profile);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Body fields are a numeric gid, birthday as yyyy-MM-dd, gender, goose.fullname,
     * runProfileSettings holding gid and unit, and runMemberProfile repeating name, birthday and
     * gender along with weight and height. The nickname is sent twice, as goose.fullname and as
     * runMemberProfile.name.
     */
    private void sendProfile(final Context context, final DeviceInfo2 profile, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread a message queue, so any Handler created on it during
                // the request can bind to it. Looper.loop at the end then drains that queue.
                Looper.prepare();
                try {
                    // This lazy creation is shared by every sender. The cookie is set only when
                    // the client is built here, and later only by the retry listeners.
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        // The cookie is whatever AuthToken holds in the CurrentAccount preferences
                        // when the client is first built.
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    // gid must hold an integer. Integer.valueOf below throws NumberFormatException
                    // otherwise, and the catch reports that through reportError before anything is
                    // sent.
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject outputData = new JSONObject();
                    outputData.put("gid", Integer.valueOf(userID));
                    // Birthday and gender appear both at the top level and inside
                    // runMemberProfile.
                    outputData.put("birthday", ContractHelper.formatDate(profile.getBirthday(), "yyyy-MM-dd"));
                    outputData.put("gender", profile.getGender());
                    JSONObject gooseObject = new JSONObject();
                    gooseObject.put("fullname", profile.getNickname());
                    outputData.put("goose", gooseObject);
                    // runProfileSettings carries the same numeric gid as the top level, together
                    // with the unit value.
                    JSONObject runProfileSettings = new JSONObject();
                    runProfileSettings.put("gid", Integer.valueOf(userID));
                    runProfileSettings.put("unit", profile.getUnit());
                    outputData.put("runProfileSettings", runProfileSettings);
                    JSONObject runMemberProfile = new JSONObject();
                    runMemberProfile.put("name", profile.getNickname());
                    runMemberProfile.put("birthday", ContractHelper.formatDate(profile.getBirthday(), "yyyy-MM-dd"));
                    // Two decimals with a decimal point whatever the device's locale, e.g. 70.5
                    // becomes "70.50".
                    runMemberProfile.put("weight", String.format(Locale.US, "%.2f", profile.getWeight()));
                    runMemberProfile.put("height", String.format(Locale.US, "%.2f", profile.getHeight()));
                    runMemberProfile.put("gender", profile.getGender());
                    outputData.put("runMemberProfile", runMemberProfile);
                    // A server success alone does not finish the call. storeProfile must also save
                    // the profile locally, so the caller can get 616 even after a successful
                    // upload.
                    apiClient.updateProfile(userID, outputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            storeProfile(context, profile, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // on an expired session sign in again, then retry the request once
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                // If the helper reports an account login, the stored account and
                                // password are used; otherwise the stored token is used to log in.
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                // A 401 on the repeated request goes straight to the caller, as
                                // does any other error. This limits each request to one login.
                                callback.onError(error, errorResult);
                            }
                        }

                        // Declared as a field of the anonymous callback so both login branches
                        // share one listener. It exists before any error arrives.
                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    // AuthToken is read again so the repeated request carries the
                                    // token the login left in CurrentAccount.
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // The repeat runs on a new worker thread and rebuilds the body
                                // from the same profile object.
                                sendProfile(context, profile, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                // A failed login passes on the login's own error code and text,
                                // not the original 401.
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    // Any exception while building the body or starting the request ends up here
                    // instead of in the callback chain; for example a non-numeric gid or a
                    // JSONException.
                    reportError(e, context, callback);
                }
                // The request has answered by now, so the looper is quit: Looper.loop dispatches
                // what was already queued to this thread and then returns, and the thread ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * isRetry starts false, so a 401 from the avatar upload gets one login and repeat.
     */
    public void uploadAvatar(final Context context, final String imagePath, final CloudSyncCallback callback) {
        sendAvatar(context, imagePath, false, callback);
    }

    /**
     * The image path goes to uploadAvatar as it is. Nothing is stored locally, so the caller's
     * answer comes straight from the server.
     */
    private void sendAvatar(final Context context, final String imagePath, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.uploadAvatar(imagePath, new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // The same one-time login as in sendProfile: only the first 401 is
                            // retried.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // The repeat keeps the same imagePath and runs on a new thread.
                                sendAvatar(context, imagePath, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                // Quits the looper and then loops, as in sendProfile, so the thread drains its
                // queue and ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Takes HeartRateRecord lists. Cloud sends them with updateWeightData and then inserts them
     * with insertHeartRateRecords; Database only inserts them.
     */
    public void uploadWeightData(final Context context, SyncTarget target, final ArrayList<HeartRateRecord> records, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendWeightData(context, records, false, callback);
                break;
            case Database:
                storeWeightData(context, records, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * The answer depends only on the inserted-row count: more than zero is success, otherwise 616
     * with the count.
     */
    private void storeWeightData(final Context context, final ArrayList<HeartRateRecord> records, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertHeartRateRecords(records);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Sends every weight record in one request under the lowercase key inputdata. The step,
     * sleep, detail and interval uploads wrap their records under inputData instead. gid is not
     * parsed here, so it need not be numeric.
     */
    private void sendWeightData(final Context context, final ArrayList<HeartRateRecord> records, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    // Each record writes its own JSON through toJson. An empty list still sends an
                    // empty inputdata array.
                    for (HeartRateRecord record : records) {
                        recordArray.put(record.toJson());
                    }
                    inputData.put("inputdata", recordArray);
                    apiClient.updateWeightData(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Every record is marked uploaded in place before storeWeightData
                            // inserts them, so the local rows show the finished upload. The caller
                            // then gets the insert result, not the server's answer.
                            for (int i = 0; i < records.size(); i++) {
                                HeartRateRecord heartRateRecord = records.get(i);
                                heartRateRecord.setUploaded(true);
                                records.set(i, heartRateRecord);
                            }
                            storeWeightData(context, records, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // Only a first 401 leads to a login; a 401 after the repeat, or any
                            // other code, goes to the caller.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with the same list object and builds a new body from it
                                // on a new thread.
                                sendWeightData(context, records, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Saves through ContractHelper on the caller's thread, with no callback and no cloud path. The
     * result of saveActivitySummaries is not passed on.
     */
    public void saveActivitySummaries(Context context, ArrayList<ActivitySummary> summaries) {
        ContractHelper.getInstance(context).saveActivitySummaries(summaries);
    }

    /**
     * Takes StepRecord2 summaries. Cloud sends them with updateCareActivity and stores nothing
     * locally; Database inserts them with insertStepRecord2s.
     */
    public void uploadSummaries(final Context context, SyncTarget target, final ArrayList<StepRecord2> records, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendSummaries(context, records, false, callback);
                break;
            case Database:
                storeSummaries(context, records, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Same row-count rule as the other store methods: a count of 0 becomes 616 with "Affect row :
     * 0".
     */
    private void storeSummaries(final Context context, final ArrayList<StepRecord2> records, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertStepRecord2s(records);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Wraps every record in one group. inputData is an array holding one object with gid, memberID
     * 1, sourceName and data, where data lists each record's toJson. The group takes sourceName
     * from the first record only, so a list with mixed sources is sent under that one name.
     */
    private void sendSummaries(final Context context, final ArrayList<StepRecord2> records, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    JSONObject indexJsonObject = new JSONObject();
                    // gid is parsed to an integer here. Text that is not a number throws, and
                    // reportError reports it.
                    indexJsonObject.put("gid", Integer.valueOf(userID));
                    // memberID is the literal 1 in every grouped body.
                    indexJsonObject.put("memberID", 1);
                    // An empty list throws IndexOutOfBoundsException here, and reportError reports
                    // it. Nothing is sent in that case.
                    StepRecord2 firstRecord = records.get(0);
                    indexJsonObject.put("sourceName", firstRecord.getSourceName());
                    JSONArray dataArray = new JSONArray();
                    for (StepRecord2 s : records) {
                        dataArray.put(s.toJson());
                    }
                    indexJsonObject.put("data", dataArray);
                    recordArray.put(indexJsonObject);
                    // The key is inputData with a capital D, unlike the flat senders that use
                    // inputdata.
                    inputData.put("inputData", recordArray);
                    apiClient.updateCareActivity(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // A first 401 leads to a login; later errors go to the caller.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // The repeat rebuilds the whole grouped body from the same list on
                                // a new thread.
                                sendSummaries(context, records, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud sends SleepRecord entries with updateCareSleep and does not store them; Database
     * inserts them with insertSleepRecords.
     */
    public void uploadSleepData(final Context context, SyncTarget target, final ArrayList<SleepRecord> records, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendSleepData(context, records, false, callback);
                break;
            case Database:
                storeSleepData(context, records, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs a positive row count from insertSleepRecords; otherwise 616 with the count.
     */
    private void storeSleepData(final Context context, final ArrayList<SleepRecord> entries, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertSleepRecords(entries);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Builds the same grouped inputData layout as sendSummaries, with sourceName taken from the
     * first entry. An empty list fails at get(0) and reportError reports it.
     */
    private void sendSleepData(final Context context, final ArrayList<SleepRecord> entries, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    JSONObject indexJsonObject = new JSONObject();
                    indexJsonObject.put("gid", Integer.valueOf(userID));
                    indexJsonObject.put("memberID", 1);
                    SleepRecord sleepRecord = entries.get(0);
                    indexJsonObject.put("sourceName", sleepRecord.getSourceName());
                    JSONArray dataArray = new JSONArray();
                    for (SleepRecord s : entries) {
                        dataArray.put(s.toJson());
                    }
                    indexJsonObject.put("data", dataArray);
                    recordArray.put(indexJsonObject);
                    inputData.put("inputData", recordArray);
                    apiClient.updateCareSleep(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with the same entries and isRetry true, so a second 401
                                // ends the request.
                                sendSleepData(context, entries, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud sends DetailRecord entries with updatePulseData, then marks and inserts them; Database
     * only inserts them, through insertDetailRecords.
     */
    public void uploadPulseData(final Context context, SyncTarget target, final ArrayList<DetailRecord> entries, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendPulseData(context, entries, false, callback);
                break;
            case Database:
                storePulseData(context, entries, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs a positive row count from insertDetailRecords; otherwise 616 with the count.
     */
    private void storePulseData(final Context context, final ArrayList<DetailRecord> samples, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertDetailRecords(samples);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Same grouped layout as sendSummaries: one object with a numeric gid, memberID 1, the first
     * entry's sourceName and every entry under data. It needs at least one entry.
     */
    private void sendPulseData(final Context context, final ArrayList<DetailRecord> entries, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    JSONObject indexJsonObject = new JSONObject();
                    indexJsonObject.put("gid", Integer.valueOf(userID));
                    indexJsonObject.put("memberID", 1);
                    DetailRecord firstRecord = entries.get(0);
                    indexJsonObject.put("sourceName", firstRecord.getSourceName());
                    JSONArray dataArray = new JSONArray();
                    for (DetailRecord s : entries) {
                        dataArray.put(s.toJson());
                    }
                    indexJsonObject.put("data", dataArray);
                    recordArray.put(indexJsonObject);
                    inputData.put("inputData", recordArray);
                    apiClient.updatePulseData(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Records are flagged before storePulseData writes them, so the local
                            // rows follow the server upload.
                            for (int i = 0; i < entries.size(); i++) {
                                DetailRecord record = entries.get(i);
                                record.setUploaded(true);
                                entries.set(i, record);
                            }
                            // The caller hears success only if insertDetailRecords reports rows,
                            // even though the server has already accepted the data.
                            storePulseData(context, entries, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // Only the first 401 leads to a login and a repeat.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // isRetry is true here, so a further 401 goes to the caller.
                                sendPulseData(context, entries, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud sends IntervalRecord entries with updateSpo2Data, then marks them and inserts them
     * with insertIntervalRecords; Database only inserts them.
     */
    public void uploadSpo2Data(final Context context, SyncTarget target, final ArrayList<IntervalRecord> entries, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendSpo2Data(context, entries, false, callback);
                break;
            case Database:
                storeSpo2Data(context, entries, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs a positive row count from insertIntervalRecords; otherwise 616 with the count.
     */
    private void storeSpo2Data(final Context context, final ArrayList<IntervalRecord> records, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertIntervalRecords(records);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Same grouped layout and first-record sourceName as sendPulseData. An empty list fails at
     * get(0), and reportError reports it.
     */
    private void sendSpo2Data(final Context context, final ArrayList<IntervalRecord> records, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    JSONObject indexJsonObject = new JSONObject();
                    indexJsonObject.put("gid", Integer.valueOf(userID));
                    indexJsonObject.put("memberID", 1);
                    IntervalRecord firstRecord = records.get(0);
                    indexJsonObject.put("sourceName", firstRecord.getSourceName());
                    JSONArray dataArray = new JSONArray();
                    for (IntervalRecord r : records) {
                        dataArray.put(r.toJson());
                    }
                    indexJsonObject.put("data", dataArray);
                    recordArray.put(indexJsonObject);
                    inputData.put("inputData", recordArray);
                    apiClient.updateSpo2Data(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Records are flagged before storeSpo2Data writes them locally.
                            for (int i = 0; i < records.size(); i++) {
                                IntervalRecord record = records.get(i);
                                record.setUploaded(true);
                                records.set(i, record);
                            }
                            // The final answer comes from the local insert, not from the server.
                            storeSpo2Data(context, records, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // The repeat rebuilds the body from the same records on a new
                                // thread.
                                sendSpo2Data(context, records, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud sends SampleRecord entries with updateStepGoals as a flat inputdata array, then marks
     * them and inserts them with insertSampleRecords; Database only inserts them.
     */
    public void uploadStepGoals(final Context context, SyncTarget target, final ArrayList<SampleRecord> goals, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendStepGoals(context, goals, false, callback);
                break;
            case Database:
                storeStepGoals(context, goals, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs a positive row count from insertSampleRecords; otherwise 616 with the count.
     */
    private void storeStepGoals(final Context context, final ArrayList<SampleRecord> records, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertSampleRecords(records);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Sends all records in one request under the lowercase key inputdata, like sendWeightData. An
     * empty list sends an empty array.
     */
    private void sendStepGoals(final Context context, final ArrayList<SampleRecord> records, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    // gid goes to the API as text and is not parsed here.
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    for (SampleRecord record : records) {
                        recordArray.put(record.toJson());
                    }
                    inputData.put("inputdata", recordArray);
                    apiClient.updateStepGoals(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Records are flagged before storeStepGoals writes them locally.
                            for (int i = 0; i < records.size(); i++) {
                                SampleRecord record = records.get(i);
                                record.setUploaded(true);
                                records.set(i, record);
                            }
                            // After the server accepts the upload, this insert's row count decides
                            // what the caller hears.
                            storeStepGoals(context, records, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // A first 401 leads to a login; other errors, or a 401 after the
                            // repeat, go to the caller.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with isRetry true on a new thread.
                                sendStepGoals(context, records, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Takes StepRecord lists. Cloud sends them with updateMoodData, then marks them and inserts
     * them with insertStepRecords; Database only inserts them.
     */
    public void uploadMoodData(final Context context, SyncTarget target, final ArrayList<StepRecord> moods, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendMoodData(context, moods, false, callback);
                break;
            case Database:
                storeMoodData(context, moods, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs a positive row count from insertStepRecords; otherwise 616 with the count.
     */
    private void storeMoodData(final Context context, final ArrayList<StepRecord> records, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertStepRecords(records);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Same flat layout as sendStepGoals, under the lowercase key inputdata.
     */
    private void sendMoodData(final Context context, final ArrayList<StepRecord> records, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    // Each record is serialized through toJson into the flat array; an empty list
                    // sends an empty array.
                    for (StepRecord s : records) {
                        recordArray.put(s.toJson());
                    }
                    inputData.put("inputdata", recordArray);
                    apiClient.updateMoodData(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Records are flagged before storeMoodData writes them locally.
                            for (int i = 0; i < records.size(); i++) {
                                StepRecord record = records.get(i);
                                record.setUploaded(true);
                                records.set(i, record);
                            }
                            // The caller's answer comes from this insert.
                            storeMoodData(context, records, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats once with isRetry true.
                                sendMoodData(context, records, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Takes WorkoutRecord lists. Cloud sends them with updateBpData, then marks them and inserts
     * them with insertWorkoutRecords; Database only inserts them.
     */
    public void uploadBpData(final Context context, SyncTarget target, final ArrayList<WorkoutRecord> records, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendBpData(context, records, false, callback);
                break;
            case Database:
                storeBpData(context, records, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Success needs a positive row count from insertWorkoutRecords; otherwise 616 with the count.
     */
    private void storeBpData(final Context context, final ArrayList<WorkoutRecord> records, final CloudSyncCallback callback) {
        long rows = ContractHelper.getInstance(context).insertWorkoutRecords(records);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Grouped layout with a numeric gid and memberID 1 but no sourceName. Unlike the pulse and
     * SpO2 senders it never reads the first record, so an empty list sends an empty data array.
     */
    private void sendBpData(final Context context, final ArrayList<WorkoutRecord> records, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray recordArray = new JSONArray();
                    JSONObject indexJsonObject = new JSONObject();
                    // gid is parsed as an integer; text that is not a number is reported through
                    // reportError.
                    indexJsonObject.put("gid", Integer.valueOf(userID));
                    indexJsonObject.put("memberID", 1);
                    JSONArray dataArray = new JSONArray();
                    for (WorkoutRecord w : records) {
                        dataArray.put(w.toJson());
                    }
                    indexJsonObject.put("data", dataArray);
                    recordArray.put(indexJsonObject);
                    inputData.put("inputData", recordArray);
                    apiClient.updateBpData(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Records are flagged before storeBpData writes them locally.
                            for (int i = 0; i < records.size(); i++) {
                                WorkoutRecord record = records.get(i);
                                record.setUploaded(true);
                                records.set(i, record);
                            }
                            // The caller hears the row-count result of storeBpData.
                            storeBpData(context, records, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats on a new thread with isRetry true.
                                sendBpData(context, records, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud sends the devices with addDevices, then marks them and replaces the local device table
     * with them; Database only replaces the table.
     */
    public void uploadDevices(final Context context, SyncTarget target, final ArrayList<DeviceInfo> devices, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendDevices(context, devices, false, callback);
                break;
            case Database:
                storeDevices(context, devices, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * This replaces the table rather than adding to it. The table is cleared before insertDevices,
     * so afterwards it holds only this list. The clear happens even if the insert then reports no
     * rows and the caller gets 616.
     */
    private void storeDevices(final Context context, final ArrayList<DeviceInfo> devices, final CloudSyncCallback callback) {
        ContractHelper.getInstance(context).clearDeviceTable();
        long rows = ContractHelper.getInstance(context).insertDevices(devices);
        if (rows > 0) {
            callback.onSuccess();
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Builds a flat inputdata array with one object per device. gid and memberID go as strings
     * here, unlike the numeric values in the grouped senders, and lastSyncTime goes as yyyy-MM-dd
     * HH:mm:ss.
     */
    private void sendDevices(final Context context, final ArrayList<DeviceInfo> devices, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray deviceArray = new JSONArray();
                    for (DeviceInfo deviceInfo : devices) {
                        JSONObject deviceObject = new JSONObject();
                        // Each device object repeats the same gid and memberID "1".
                        deviceObject.put("gid", userID);
                        deviceObject.put("memberID", "1");
                        deviceObject.put("productLine", deviceInfo.getProductLine());
                        deviceObject.put("uuid", deviceInfo.getUuid());
                        deviceObject.put("macAddress", deviceInfo.getMacAddress());
                        // getDeviceJson must hold the text of a JSON object. Anything else throws
                        // JSONException and aborts the whole request through reportError.
                        deviceObject.put("details", new JSONObject(deviceInfo.getDeviceJson()));
                        // The last sync time is formatted to seconds, in the yyyy-MM-dd HH:mm:ss
                        // pattern.
                        deviceObject.put("lastSyncTime", ContractHelper.formatDate(deviceInfo.getLastSyncTime(), "yyyy-MM-dd HH:mm:ss"));
                        deviceArray.put(deviceObject);
                    }
                    inputData.put("inputdata", deviceArray);
                    apiClient.addDevices(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Every device is marked uploaded before storeDevices clears the table
                            // and writes the list back. The local table afterwards holds exactly
                            // the uploaded devices, each marked.
                            for (int i = 0; i < devices.size(); i++) {
                                DeviceInfo deviceInfo = devices.get(i);
                                deviceInfo.setUploaded(true);
                                devices.set(i, deviceInfo);
                            }
                            storeDevices(context, devices, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // Only a first 401 leads to a login and a repeat.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // The repeat builds every device object again, so a device whose
                                // details are not JSON fails again in the same way.
                                sendDevices(context, devices, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud sends the devices with deleteDevices and then deletes them locally. Database only
     * deletes them.
     */
    public void removeDevices(final Context context, SyncTarget target, final ArrayList<DeviceInfo> devices, final CloudSyncCallback callback) {
        switch (target) {
            case Cloud:
                sendRemoveDevices(context, devices, false, callback);
                break;
            case Database:
                clearDevices(context, devices, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Reports success without checking the result of deleteDevices, so the caller cannot tell how
     * many rows were removed.
     */
    private void clearDevices(final Context context, final ArrayList<DeviceInfo> devices, final CloudSyncCallback callback) {
        ContractHelper.getInstance(context).deleteDevices(devices);
        callback.onSuccess();
    }

    /**
     * Builds the same per-device objects as sendDevices, except that details holds the raw
     * getDeviceJson string instead of a parsed object. Text that is not JSON therefore does not
     * stop this request.
     */
    private void sendRemoveDevices(final Context context, final ArrayList<DeviceInfo> devices, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    JSONArray deviceArray = new JSONArray();
                    for (DeviceInfo deviceInfo : devices) {
                        JSONObject deviceObject = new JSONObject();
                        deviceObject.put("gid", userID);
                        deviceObject.put("memberID", "1");
                        deviceObject.put("productLine", deviceInfo.getProductLine());
                        deviceObject.put("uuid", deviceInfo.getUuid());
                        deviceObject.put("macAddress", deviceInfo.getMacAddress());
                        deviceObject.put("details", deviceInfo.getDeviceJson());
                        deviceObject.put("lastSyncTime", ContractHelper.formatDate(deviceInfo.getLastSyncTime(), "yyyy-MM-dd HH:mm:ss"));
                        deviceArray.put(deviceObject);
                    }
                    inputData.put("inputdata", deviceArray);
                    apiClient.deleteDevices(userID, inputData.toString(), new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // Local rows are deleted only after the server accepts the removal. A
                            // server error leaves them in place.
                            clearDevices(context, devices, callback);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // A first 401 leads to a login; other errors leave both the server and
                            // the local table unchanged by this call.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats the removal once with isRetry true.
                                sendRemoveDevices(context, devices, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * For Cloud, currentIndex and resultCodes are reset before the first send, so each call starts
     * from the first activity with no codes left over. For Database, every activity is inserted
     * and the answer carries the last activity's id.
     */
    public void uploadActivities(final Context context, SyncTarget target, final ArrayList<ActivityModel> activities, final DataCallbacks callback) {
        switch (target) {
            case Cloud:
                currentIndex = 0;
                resultCodes = new JSONArray();
                sendActivities(context, activities, false, callback);
                break;
            case Database:
                storeActivities(context, activities, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * On success onComplete carries the id of the last activity in the list and a null array. A
     * row count of zero gives 616.
     */
    private void storeActivities(final Context context, final ArrayList<ActivityModel> activities, final DataCallbacks callback) {
        long rows = ContractHelper.getInstance(context).insertActivities(activities);
        if (rows > 0) {
            callback.onComplete(activities.get(activities.size() - 1).getActivityId(), null);
        } else {
            callback.onError(616, "Affect row : " + String.valueOf(rows));
        }
    }

    /**
     * Uploads one activity per thread, the one at currentIndex, and chains to the next from
     * onComplete, so activities are sent strictly one after another.
     */
    private void sendActivities(final Context context, final ArrayList<ActivityModel> activities, final boolean isRetry, final DataCallbacks callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    JSONObject model;
                    // Activities whose getDataFormat is 4 are sent with toExtendedJson, all others
                    // with toJson. An empty list throws here at get(0), and reportError reports
                    // it.
                    if (activities.get(currentIndex).getDataFormat() == 4) {
                        model = activities.get(currentIndex).toExtendedJson();
                    } else {
                        model = activities.get(currentIndex).toJson();
                    }
                    apiClient.uploadActivity(model.toString(), new DataCallbacks() {
                        @Override
                        public void onComplete(int result, JSONArray response) {
                            // one activity is done: go on with the next one or report the collected results
                            currentIndex++;
                            // A result of -1 advances the position but adds nothing to
                            // resultCodes. For example, three activities answering 10, -1 and 12
                            // give resultCodes [10, 12] and a final onComplete(12, [10, 12]).
                            if (result != -1) {
                                resultCodes.put(result);
                            }
                            if (activities.size() > currentIndex) {
                                // The next activity starts with isRetry false, so each activity
                                // gets its own single login.
                                sendActivities(context, activities, false, callback);
                            } else {
                                // The final onComplete carries the last activity's result,
                                // together with all collected codes.
                                callback.onComplete(result, resultCodes);
                            }
                            // Runs after the chain decision, so after the last activity the caller
                            // sees onComplete first and then onProgress(size, size).
                            callback.onProgress(currentIndex, activities.size());
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // Here a 500 also leads to a login and a repeat, so a server error
                            // gets one more try for the same activity at the same currentIndex.
                            if ((error == 401 || error == 500) && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                // Any error on the repeated activity stops the whole sequence;
                                // later activities are not sent.
                                callback.onError(error, errorResult);
                            }
                        }

                        // The inner callback leaves these hooks empty; the sequence moves only
                        // through onComplete and onError.
                        @Override
                        public void onItemUploaded() {
                        }

                        @Override
                        public void onItemFailed() {
                        }

                        @Override
                        public void onProgress(int current, int total) {
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Sends the same activity again, since currentIndex has not
                                // advanced.
                                sendActivities(context, activities, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Resets the shared position and result list, then sends the URLs one by one through
     * importTrackFile. An empty array makes urls[0] throw inside the worker, which reportError
     * reports as 601 or 609.
     */
    public void uploadActivityFiles(final Context context, final String[] urls, final DataCallbacks callback) {
        currentIndex = 0;
        resultCodes = new JSONArray();
        sendActivityFiles(context, urls, false, callback);
    }

    /**
     * Chains the same way as sendActivities. Each URL is sent on its own thread, the next URL
     * follows from onComplete with isRetry false, and a 401 or 500 gets one login and repeat.
     */
    private void sendActivityFiles(final Context context, final String[] urls, final boolean isRetry, final DataCallbacks callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.importTrackFile(urls[currentIndex], new DataCallbacks() {
                        @Override
                        public void onComplete(int result, JSONArray response) {
                            // The position advances before the end check; for example, after the
                            // second of two URLs it becomes 2 and the sequence ends.
                            currentIndex++;
                            if (result != -1) {
                                resultCodes.put(result);
                            }
                            if (urls.length > currentIndex) {
                                sendActivityFiles(context, urls, false, callback);
                            } else {
                                // The final onComplete carries the last URL's result and the codes
                                // gathered so far, with -1 results left out.
                                callback.onComplete(result, resultCodes);
                            }
                            // This fires after the final onComplete on the last URL, as in
                            // sendActivities.
                            callback.onProgress(currentIndex, urls.length);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if ((error == 401 || error == 500) && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                // An error after the repeat ends the sequence; the remaining URLs
                                // are not sent.
                                callback.onError(error, errorResult);
                            }
                        }

                        @Override
                        public void onItemUploaded() {
                        }

                        @Override
                        public void onItemFailed() {
                        }

                        @Override
                        public void onProgress(int current, int total) {
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats the same URL, since currentIndex has not moved.
                                sendActivityFiles(context, urls, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Resets every backup field, failedIndices and lastResultCode included, and stores deviceType
     * for the path helpers. Only the number of byte arrays is used here, to know how many files to
     * send; each file itself comes from the backup folder listing at the current position.
     */
    public void uploadBackup(final Context context, DeviceType2 deviceType, final ArrayList<byte[]> bytes, String backupPath, final DataCallbacks callback) {
        currentIndex = 0;
        resultCodes = new JSONArray();
        failedIndices = new ArrayList<>();
        lastResultCode = 0;
        this.deviceType = deviceType;
        sendBackup(context, bytes, backupPath, false, callback);
    }

    /**
     * Sends the file at currentIndex in the folder listing through importFitFile. Unlike the other
     * sequences, a 500 that persists after the login does not stop the run: the position is
     * recorded in failedIndices and the next file is sent.
     */
    private void sendBackup(final Context context, final ArrayList<byte[]> bytes, final String backupPath, final boolean isRetry, final DataCallbacks callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    // currentBackupPath gives an empty path when the folder is missing or the
                    // index is past its listing, and that path is still passed to importFitFile.
                    apiClient.importFitFile(deviceType, currentBackupPath(backupPath), new DataCallbacks() {
                        @Override
                        public void onComplete(int result, JSONArray response) {
                            // Kept so finishUpload can report the last file's result when nothing
                            // failed.
                            lastResultCode = result;
                            currentIndex++;
                            if (result != -1) {
                                resultCodes.put(result);
                            }
                            // The count of byte arrays decides when the run ends, not the number
                            // of files in the folder.
                            if (bytes.size() > currentIndex) {
                                sendBackup(context, bytes, backupPath, false, callback);
                            } else {
                                finishUpload();
                            }
                            // onItemUploaded and onProgress follow the chain decision, so after
                            // the last file the caller hears finishUpload's onComplete or onError
                            // before them.
                            callback.onItemUploaded();
                            callback.onProgress(currentIndex, bytes.size());
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // First 401 or 500 for this file: log in again and resend the same
                            // position with isRetry true.
                            if ((error == 401 || error == 500) && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else if (error == 500) {
                                // the retry failed as well: remember the file and go on with the next one
                                failedIndices.add(currentIndex);
                                currentIndex++;
                                if (bytes.size() > currentIndex) {
                                    sendBackup(context, bytes, backupPath, false, callback);
                                } else {
                                    finishUpload();
                                }
                                // Reported once for each failed file, after the chain decision.
                                callback.onItemFailed();
                                callback.onProgress(currentIndex, bytes.size());
                            } else {
                                // Any other error, including a 401 on the repeated request, ends
                                // the run without finishUpload, so failed files are not deleted.
                                callback.onError(error, errorResult);
                            }
                        }

                        @Override
                        public void onItemUploaded() {
                        }

                        @Override
                        public void onItemFailed() {
                        }

                        @Override
                        public void onProgress(int current, int total) {
                        }

                        // Ends a backup run. With no failures the caller gets onComplete with the
                        // last result and every collected code. Otherwise the failed files are
                        // deleted from the backup folder, and the caller gets 500 with the failed
                        // count and currentIndex as the total.
                        private void finishUpload() {
                            if (failedIndices.size() == 0) {
                                callback.onComplete(lastResultCode, resultCodes);
                            } else {
                                deleteFailedBackups(backupPath);
                                // Formatted with the default locale. The total is currentIndex,
                                // which for a non-empty list equals the number of byte arrays at
                                // this point.
                                String errorMessage = String.format("%d activities failed to upload\nTotal activities:%d", failedIndices.size(), currentIndex);
                                callback.onError(500, errorMessage);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // The repeat uses the same position; with isRetry true, a second
                                // 500 takes the failure branch above.
                                sendBackup(context, bytes, backupPath, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                // A failed login ends the run with the login's error, without
                                // finishUpload.
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Writes the record through ContractHelper on the caller's thread, with no callback and no
     * cloud path.
     */
    public void saveConfig(Context context, EntityRecord config) {
        ContractHelper.getInstance(context).saveConfig(config);
    }

    /**
     * Removes the config stored under key through ContractHelper, synchronously and without a
     * callback.
     */
    public void removeConfig(Context context, String key) {
        ContractHelper.getInstance(context).removeConfig(key);
    }

    /**
     * Writes the state record through ContractHelper on the caller's thread, with no callback.
     */
    public void saveState(Context context, SubEntityRecord state) {
        ContractHelper.getInstance(context).saveState(state);
    }

    /**
     * Removes the state stored under key through ContractHelper, synchronously.
     */
    public void removeState(Context context, String key) {
        ContractHelper.getInstance(context).removeState(key);
    }

    /**
     * The code is chosen by the network state at the time of the failure, not by the exception:
     * 601 with an empty message when ContractHelper sees no network, otherwise 609 with
     * e.toString(). Every callback type passed here is an ErrorCallback, which lets one helper
     * serve all of them.
     */
    private void reportError(Exception e, Context context, ErrorCallback callback) {
        if (!ContractHelper.isNetworkAvailable(context)) {
            callback.onError(601, "");
        } else {
            callback.onError(609, e.toString());
        }
    }

    /**
     * Public, and takes isRetry directly. Callers pass false to allow one login, and the retry
     * listener calls back in with true. The JSON model goes to the API unchanged.
     */
    public void uploadQqLogin(final Context context, final JSONObject model, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.uploadQqLogin(model, new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // Only a first 401 leads to a login; anything else goes to the caller.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Calls the public method again with isRetry true, which starts a
                                // new thread.
                                uploadQqLogin(context, model, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Sends the caller's JSON array unchanged, with the user's gid. Nothing is stored locally, and
     * one login is allowed on 401.
     */
    public void uploadJson(final Context context, final JSONArray model, final CloudSyncCallback callback) {
        sendJson(context, model, false, callback);
    }

    private void sendJson(final Context context, final JSONArray model, final boolean isRetry, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // gid is passed as text alongside the array and is not parsed here.
                    apiClient.uploadJsonArray(userID, model, new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with the same array and isRetry true.
                                sendJson(context, model, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * A JSONException while building the model is only printed. The request is still sent with
     * whatever fields were put.
     */
    public void uploadContent(final Context context, int activityId, String content, final PostCommentListener listener) {
        JSONObject model = new JSONObject();
        try {
            model.put("refID", activityId);
            model.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starts with isRetry false, allowing one login on 401.
        sendContent(context, activityId, model, false, listener);
    }

    /**
     * Success reaches the listener through onActivityUpdated with a refreshed activity rather than
     * a plain success. Every failure, including one from the refresh, goes to listener.onError.
     */
    private void sendContent(final Context context, final int activityId, final JSONObject model, final boolean isRetry, final PostCommentListener listener) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.postComment(activityId, model, new CloudSyncCallback() {
                        @Override
                        public void onSuccess() {
                            // After the comment is accepted, the activity is reloaded from the
                            // local database and passed to DataRepository.refreshActivity. The
                            // listener receives the model that call returns.
                            ActivityModel activity = ContractHelper.getInstance(context).getActivity(activityId);
                            DataRepository repository = new DataRepository();
                            repository.refreshActivity(context, activity, new ActivityCallback() {
                                @Override
                                public void onSuccess(ActivityModel model) {
                                    listener.onActivityUpdated(model);
                                }

                                @Override
                                public void onError(int error, String errorResult) {
                                    listener.onError(error, errorResult);
                                }
                            });

                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // A first 401 leads to a login and a repeat of the same comment; other
                            // errors go to the listener.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                listener.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with the same activityId and model on a new thread.
                                sendContent(context, activityId, model, true, listener);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                listener.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    // The listener also serves as the ErrorCallback for reportError.
                    reportError(e, context, listener);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Resets the shared position and posts the summaries one at a time. An empty list reports
     * success straight away.
     */
    public void shareSummaries(final Context context, final String qzoneOpenId, final String qzoneAccessToken, final List<StepRecord2> summaries, final CloudSyncCallback callback) {
        qzoneIndex = 0;
        postSummaryToQzone(context, qzoneOpenId, qzoneAccessToken, summaries, callback);
    }

    /**
     * Each call posts the summary at qzoneIndex and, on success, starts a new thread for the next
     * one; when the index reaches the size, onSuccess is called. Unlike the other senders there is
     * no login retry: the first error ends the run, and later summaries are not posted.
     */
    private void postSummaryToQzone(final Context context, final String qzoneOpenId, final String qzoneAccessToken, final List<StepRecord2> summaries, final CloudSyncCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    // Also the end of the chain: after the last accepted post this branch reports
                    // success.
                    if (qzoneIndex >= summaries.size()) {
                        callback.onSuccess();
                    } else {
                        if (apiClient == null) {
                            apiClient = new DataUpdateApi(context);
                            apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }
                        final StepRecord2 record = summaries.get(qzoneIndex);
                        StringBuilder sb = new StringBuilder();
                        // Parameters are joined as a query string in a fixed order: token,
                        // consumer key, openid, pf, then the summary values.
                        sb.append("access_token=").append(qzoneAccessToken);
                        sb.append("&oauth_consumer_key=").append(ContractHelper.getOauthConsumerKey(context));
                        sb.append("&openid=").append(qzoneOpenId);
                        sb.append("&pf=qzone");
                        // The timestamp goes in whole seconds, since integer division drops the
                        // milliseconds; for example 90,500 ms becomes 90.
                        long time = record.getTimestamp().getTime() / 1000L;
                        sb.append("&time=").append(String.valueOf(time));
                        sb.append("&distance=").append(String.valueOf(record.getDistance()));
                        sb.append("&steps=").append(String.valueOf(record.getSteps()));
                        // Duration is the literal 0 and achieve is the literal 0 for every
                        // summary.
                        int duration = 0;
                        sb.append("&duration=").append(String.valueOf(duration));
                        sb.append("&calories=").append(String.valueOf(record.getCalories()));
                        sb.append("&achieve=0");
                        String params = sb.toString();
                        apiClient.reportSteps(params, new CloudSyncCallback() {
                            @Override
                            public void onSuccess() {
                                // Advances only after success, so a failure leaves qzoneIndex on
                                // the summary that was not sent.
                                qzoneIndex++;
                                postSummaryToQzone(context, qzoneOpenId, qzoneAccessToken, summaries, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                // The error goes straight to the caller; there is no login or
                                // repeat here.
                                callback.onError(error, errorResult);
                            }
                        });
                    }
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Only Cloud has a case; a Database target reports 612 through the default branch.
     */
    public void createTeam(final Context context, SyncTarget target, final String teamName, final GroupRequestCallback callback) {
        switch (target) {
            case Cloud:
                sendCreateTeam(context, teamName, false, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * The body is just the team name. The result string from the server is passed to the caller
     * unchanged.
     */
    private void sendCreateTeam(final Context context, final String teamName, final boolean isRetry, final GroupRequestCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    JSONObject inputData = new JSONObject();
                    inputData.put("name", teamName);
                    apiClient.createTeam(inputData.toString(), new GroupRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            // Only the first 401 leads to a login and a repeat.
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with the same name and isRetry true.
                                sendCreateTeam(context, teamName, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Only Cloud is handled here; Database reports 612. The team code goes with the user's gid.
     */
    public void joinTeam(final Context context, SyncTarget target, final String teamCode, final GroupRequestCallback callback) {
        switch (target) {
            case Cloud:
                sendJoinTeam(context, teamCode, false, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * memberGID is the current user's gid parsed as an integer. A non-numeric gid throws before
     * any request, and reportError reports it.
     */
    private void sendJoinTeam(final Context context, final String teamCode, final boolean isRetry, final GroupRequestCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String currentUserGid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    inputData.put("memberGID", Integer.valueOf(currentUserGid));
                    inputData.put("teamCode", teamCode);
                    apiClient.joinTeam(inputData.toString(), new GroupRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats once with the same team code.
                                sendJoinTeam(context, teamCode, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Cloud only, like createTeam; Database gets 612.
     */
    public void quitTeam(final Context context, SyncTarget target, final String teamId, final GroupRequestCallback callback) {
        switch (target) {
            case Cloud:
                sendQuitTeam(context, teamId, false, callback);
                break;
            default:
                callback.onError(612, null);
                break;
        }
    }

    /**
     * Both memberGID and teamID are parsed as integers, so teamId must be numeric text. Otherwise
     * the NumberFormatException is reported through reportError.
     */
    private void sendQuitTeam(final Context context, final String teamId, final boolean isRetry, final GroupRequestCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String userID = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    JSONObject inputData = new JSONObject();
                    inputData.put("memberGID", Integer.valueOf(userID));
                    inputData.put("teamID", Integer.valueOf(teamId));
                    apiClient.quitTeam(inputData.toString(), new GroupRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onError(int error, String errorResult) {
                            if (error == 401 && !isRetry) {
                                AuthRetryHelper retryHelper = new AuthRetryHelper();
                                if (retryHelper.isAccountLogin(context)) {
                                    retryHelper.loginWithAccount(context, retryHelper.getAccount(context), retryHelper.getPassword(context), retryListener);
                                } else {
                                    String authCode = retryHelper.getToken(context);
                                    retryHelper.loginWithToken(context, authCode, retryListener);
                                }
                            } else {
                                callback.onError(error, errorResult);
                            }
                        }

                        private final ConnectResultListener retryListener = new ConnectResultListener() {
                            @Override
                            public void onResult(boolean connectionStatus) {
                                if (apiClient != null) {
                                    SharedPreferences accountPrefs = context.getSharedPreferences("CurrentAccount", 0);
                                    String token = accountPrefs.getString("AuthToken", "");
                                    apiClient.setCookie(token);
                                }
                                // Repeats with the same teamId and isRetry true.
                                sendQuitTeam(context, teamId, true, callback);
                            }

                            @Override
                            public void onError(int error, String errorResult) {
                                callback.onError(error, errorResult);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    // path of the backup file at the current upload position
    private String currentBackupPath(String backupPath) {
        // Stays empty when backupPath is null, when the folder does not exist, or when
        // currentIndex is past the listing.
        String currentPath = "";
        String deviceTypeText = "";
        // Only one DeviceType2 value selects its own folder name. Every other value, null
        // included, takes the else branch.
        if (deviceType == DeviceType2.GoWatch790) {
            deviceTypeText = "GoWatch790";
        } else {
            deviceTypeText = "XPRO2";
        }
        if (backupPath != null) {
            // Folder layout is backupPath/backup/device folder/fromDevice.
            File backupFolder = new File(backupPath + File.separator + "backup" + File.separator + deviceTypeText + File.separator + "fromDevice");
            if (backupFolder.exists()) {
                // The file is chosen by its position in listFiles, which is read again on every
                // call. Positions match the earlier uploads only while the folder's contents and
                // listing order stay the same.
                File[] fileList = backupFolder.listFiles();
                if (currentIndex < fileList.length) {
                    currentPath = backupPath + File.separator + "backup" + File.separator + deviceTypeText + File.separator + "fromDevice" + File.separator + fileList[currentIndex].getName();
                }
            }
        }
        return currentPath;
    }

    /**
     * Deletes each file recorded in failedIndices, by its position in a fresh listing. It uses the
     * same folder rule as currentBackupPath, so the deleted files are the ones uploaded at those
     * positions as long as the listing has not changed.
     */
    private void deleteFailedBackups(String backupPath) {
        String deviceTypeText = "";
        if (deviceType == DeviceType2.GoWatch790) {
            deviceTypeText = "GoWatch790";
        } else {
            deviceTypeText = "XPRO2";
        }
        if (backupPath != null) {
            File backupFolder = new File(backupPath + File.separator + "backup" + File.separator + deviceTypeText + File.separator + "fromDevice");
            if (backupFolder.exists()) {
                File[] fileList = backupFolder.listFiles();
                for (int failedIndex : failedIndices) {
                    // Positions past the current listing are skipped.
                    if (failedIndex < fileList.length) {
                        String failedPath = backupPath + File.separator + "backup" + File.separator + deviceTypeText + File.separator + "fromDevice" + File.separator + fileList[failedIndex].getName();
                        File failedFile = new File(failedPath);
                        if (failedFile.exists()) {
                            // The result of delete is not checked.
                            failedFile.delete();
                        }
                    }
                }
            }
        }
    }
}
