/*
 * Serves health, activity, profile, ranking, team, firmware and device data through listener
 * callbacks. For each call it answers either from the local store through ContractHelper or from
 * the server through one shared DataUpdateApi. Every server call follows one pattern: a worker
 * thread prepares a Looper, builds the client on first use with the cookie from the CurrentAccount
 * preferences, and sends the request. On a 401 (and also a 302 for social networks and share
 * codes) it logs in again through AuthRetryHelper and repeats the call once with retried set.
 * Record downloads delete the local range, insert what came back and reread the range. Exceptions
 * thrown while sending go to reportError, which picks 601 or 609 by network state.
 */
package com.melridor.bluetooth.pairing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Display;

import com.codec.text.TextEncoder;
import com.common.web.ResourceUrlBuilder;
import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.contract.ContractHelper;
import com.melridor.account.ActivityModel;
import com.melridor.account.ActivitySummary;
import com.melridor.account.DetailRecord;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.account.EntityRecord;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.ProfileRecord;
import com.melridor.account.SampleRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.account.SubEntityRecord;
import com.melridor.account.WorkoutRecord;
import com.melridor.sync.api.DataUpdateApi;
import com.melridor.sync.auth.AuthRetryHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads health, activity, profile, ranking and device data either from the local database through
 * ContractHelper or from the server through DataUpdateApi. Each Cloud request starts a new thread,
 * while Database requests answer synchronously on the caller's thread. For record types, Cloud
 * downloads replace the local range and then answer from the database, so both sources reply in
 * the same form.
 */
public class DataRepository {

    /**
     * Selects where a get call answers from. Cloud starts a worker thread and answers later from
     * it. Database reads the local store and calls the listener before the get method returns.
     */
    public enum DataSource {
        Cloud,
        Database
    }

    /**
     * One client shared by every request method. It is built lazily inside whichever worker thread
     * first finds it null, with the AuthToken from the CurrentAccount preferences as its cookie.
     * Each re-login callback writes the new token into it before repeating its request. Once
     * built, it is kept for the life of this object.
     */
    private DataUpdateApi apiClient = null;

    /**
     * One day in milliseconds, 86,400,000. It is a Long, so numOfDays * dayMillis unboxes it and
     * multiplies in long arithmetic. For example, 30 days gives 2,592,000,000, which would
     * overflow an int product.
     */
    private final Long dayMillis = 24 * 60 * 60 * 1000L;

    /**
     * Cloud hands the listener to fetchDeviceInfo2 and returns at once. Database replies
     * synchronously with getLocalDeviceInfo2, which is null when nothing is stored.
     */
    public void getDeviceInfo2(Context context, DataSource source, final DataCallbacks.Listener listener) {
        switch (source) {
            case Cloud:
                fetchDeviceInfo2(context, false, listener);
                break;
            case Database:
                listener.onSuccess(getLocalDeviceInfo2(context));
                break;
            // The switch covers both enum values, so this branch runs only if DataSource gains
            // another value; 612 is the code each source switch in this class uses for it. A null
            // source never gets here, because switching on a null enum throws
            // NullPointerException.
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Returns the first entry of the stored DeviceInfo2 list, or null when the list is empty.
     * Which entry comes first depends on the order ContractHelper returns.
     */
    public DeviceInfo2 getLocalDeviceInfo2(Context context) {
        DeviceInfo2 result = null;
        ArrayList<DeviceInfo2> list = ContractHelper.getInstance(context).getDeviceInfo2List();
        if (list.size() > 0)
            result = list.get(0);

        return result;
    }

    /**
     * Downloads the DeviceInfo2 for the current gid on a new thread and stores it before replying.
     * retried is false on the first call and true on the single repeat after a re-login, so a
     * second 401 reaches callback.onError instead of logging in again.
     */
    private void fetchDeviceInfo2(final Context context, final boolean retried, final DataCallbacks.Listener callback) {
        Thread thread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    // Gives this worker thread its own Looper. Looper.loop at the end needs it,
                    // and handlers created on this thread without an explicit Looper can attach to
                    // it.
                    Looper.prepare();
                    try {
                        // The first use builds the shared client and gives it the stored
                        // AuthToken, or an empty string when none is stored. Later requests reuse
                        // the client with whatever cookie it then holds.
                        if (apiClient == null) {
                            apiClient = new DataUpdateApi(context);
                            apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }
                        // The account id is read on each call rather than cached in a field. When
                        // no gid is stored, an empty string is sent.
                        final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                        apiClient.getDeviceInfo2(gid, new DataCallbacks.Listener() {
                            @Override
                            public void onSuccess(DeviceInfo2 device) {
                                // The stored list is read again here, after the download answered,
                                // rather than reused from before the request.
                                ArrayList<DeviceInfo2> list = ContractHelper.getInstance(context).getDeviceInfo2List();
                                // When a device came back and one is already stored, the download
                                // takes the first stored device's id before saving, so
                                // saveDeviceInfo2 receives that existing id. With nothing stored,
                                // the downloaded object keeps the id it came with.
                                if (device != null && list.size() > 0) {
                                    device.setId(list.get(0).getId());
                                }
                                if (device != null)
                                    ContractHelper.getInstance(context).saveDeviceInfo2(device);
                                // The reply is read back from the store rather than being the
                                // downloaded object. A null download therefore answers with
                                // whatever was stored before, possibly null, through onSuccess
                                // rather than onError.
                                callback.onSuccess(getLocalDeviceInfo2(context));
                            }

                            @Override
                            public void onError(int code, String message) {
                                // Only a 401 on a first attempt starts a re-login. It uses account
                                // login with the stored account and password when isAccountLogin
                                // says so, and token login otherwise. Any other code, or a 401 on
                                // the repeat, goes straight to the caller.
                                if (code == 401 && !retried) {
                                    AuthRetryHelper helper = new AuthRetryHelper();
                                    if (helper.isAccountLogin(context))
                                        helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                    else
                                        helper.loginWithToken(context, helper.getToken(context), retryListener);
                                } else
                                    callback.onError(code, message);
                            }

                            // A field of the anonymous listener, built together with it, so
                            // onError can hand it to AuthRetryHelper. onResult repeats the request
                            // whatever isSuccessful says; the retried flag still limits that to
                            // one repeat.
                            public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                                @Override
                                public void onResult(boolean isSuccessful) {
                                    if (apiClient != null)
                                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                    // The repeat starts a new worker thread of its own with
                                    // retried set to true, so this thread can finish
                                    // independently.
                                    fetchDeviceInfo2(context, true, callback);
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    callback.onError(errorCode, errorMessage);
                                }
                            };
                        });
                    } catch (Exception e) {
                        // Exceptions thrown while building the client or sending the request end
                        // here. They reach the caller as 601 when the network is down, and as 609
                        // with the exception text otherwise.
                        reportError(e, context, callback);
                    }
                    // The request has answered by now (a re-login repeats it on threads of its
                    // own), so the looper is quit: Looper.loop dispatches what was already queued
                    // to this thread and then returns, and the thread ends.
                    Looper.myLooper().quitSafely();
                    Looper.loop();

                }
            });
        thread.start();
    }

    /**
     * Encodes the decimal text of id through TextEncoder; for example, 42 is passed as the string
     * "42". An UnsupportedEncodingException is swallowed and null is returned.
     */
    public String encodeId(Context context, int id) {
        String result = null;
        try {
            result = TextEncoder.encode(String.valueOf(id), context);
        } catch (UnsupportedEncodingException ignore) {
        }
        return result;
    }

    /**
     * The avatar URL of the user with this gid, built as UserAccount.setGidAndAvatar builds it;
     * null when it can't be encoded.
     */
    public String getPhotoUrl(Context context, int gid) {
        try {
            return ResourceUrlBuilder.getAvatarUrl(String.valueOf(gid), context);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Cloud and Database use different windows. Cloud counts numOfDays back from the exact
     * stopTime instant. Database widens the window with getDayStart and getDayEnd. Both answer
     * through the same StepListener with StepRecord2 lists.
     */
    public void getStepRecord2s(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.StepListener listener) {
        switch (source) {
            case Cloud: {
                // Example: numOfDays 7 with stopTime at 15:30 gives a start 604,800,000 ms
                // earlier, also at 15:30. If numOfDays reaches back before the epoch, start would
                // be negative, and the clamp sets it to 0.
                long start = stopTime.getTime() - (numOfDays * dayMillis);
                start = start > 0 ? start : 0;
                fetchStepRecord2s(context, start, stopTime.getTime(), false, listener);
                break;
            }
            case Database: {
                // The Database window runs from getDayStart(stopTime) moved back numOfDays days to
                // getDayEnd(stopTime). So even numOfDays 0 covers the span between those two
                // bounds rather than a single instant.
                Date endDate = ContractHelper.getDayEnd(stopTime);
                Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
                List<StepRecord2> dataList = loadStepRecord2s(context, startDate.getTime(), endDate.getTime());
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Takes raw millisecond bounds. Database passes them unchanged to the store. Cloud passes them
     * to fetchStepRecord2s, which widens only the server query to whole dates.
     */
    public void getStepRecord2sBetween(Context context, DataSource source, Long startTime, Long endTime, DataCallbacks.StepListener listener) {
        switch (source) {
            case Cloud:
                fetchStepRecord2s(context, startTime, endTime, false, listener);
                break;
            case Database:
                List<StepRecord2> dataList = loadStepRecord2s(context, startTime, endTime);
                listener.onSuccess(dataList);
                break;
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * A single store read shared by both getters and by the download path, so a downloaded range
     * is reread with exactly the bounds that were requested.
     */
    private List<StepRecord2> loadStepRecord2s(Context context, Long startTime, Long endTime) {
        return ContractHelper.getInstance(context).getStepRecord2s(startTime, endTime);
    }

    /**
     * Worker for StepRecord2 downloads. startTime and endTime are the instants the caller gave.
     * They are used as they are for the local delete and reread, and only their dates reach the
     * server.
     */
    private void fetchStepRecord2s(final Context context, final Long startTime, final Long endTime, final boolean retried, final DataCallbacks.StepListener callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // The server query is widened to whole dates. A start at 15:30 becomes
                    // 00:00:00 of that date, and an end at 09:00 becomes 23:59:59 of its date,
                    // each formatted by ContractHelper.formatDate.
                    final String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    final String queryEnd = ContractHelper.formatDate(new Date(endTime), "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getStepRecord2s(gid, queryStart, queryEnd, new DataCallbacks.StepListener() {
                        @Override
                        public void onSuccess(List<StepRecord2> records) {
                            // Delete, insert, then reread, in that order. The delete clears the
                            // stored rows in the requested range, so rows the server no longer
                            // returns disappear, and the reread makes the reply match what the
                            // store now holds. Because the server window is wider, inserted rows
                            // can lie outside the reread range and still be stored.
                            ContractHelper.getInstance(context).deleteStepRecord2s(startTime, endTime);
                            // Relies on the list passed in by DataUpdateApi being an ArrayList;
                            // any other List type throws ClassCastException at this cast.
                            ContractHelper.getInstance(context).insertStepRecord2s((ArrayList<StepRecord2>) records);
                            List<StepRecord2> dataList = loadStepRecord2s(context, startTime, endTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // Same single re-login rule as fetchDeviceInfo2. The repeat keeps the
                            // original startTime and endTime.
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchStepRecord2s(context, startTime, endTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                // Ends this worker the same way as fetchDeviceInfo2: anything already queued is
                // dispatched, then Looper.loop returns and the thread finishes.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Cloud passes numOfDays and stopTime through, so the worker computes its own window. Database
     * answers with loadSampleRecords, which may add a placeholder record.
     */
    public void getSampleRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.SyncProgressCallback listener) {
        switch (source) {
            case Cloud: {
                fetchSampleRecords(context, numOfDays, stopTime, false, listener);
                break;
            }
            case Database: {
                List<SampleRecord> dataList = loadSampleRecords(context, numOfDays, stopTime);
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Reads SampleRecords from getDayStart(stopTime) moved back numOfDays days to
     * getDayEnd(stopTime). The download path calls it too, so the fallback below also applies
     * right after a download.
     */
    private List<SampleRecord> loadSampleRecords(Context context, int numOfDays, Date stopTime) {
        Date endDate = ContractHelper.getDayEnd(stopTime);
        Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
        List<SampleRecord> dataList = ContractHelper.getInstance(context).getSampleRecords(startDate.getTime(), endDate.getTime());
        // An empty range falls back to a single look at the stored record for endDate.
        if (dataList.size() == 0) {
            SampleRecord sampleRecord = ContractHelper.getInstance(context).getSampleRecord(endDate);
            // A placeholder with goal 10000, dated at the window start, is added only when no
            // record exists for endDate or its goal is 0. If that record exists with a nonzero
            // goal, it is not added and the list stays empty. Adding requires the list from the
            // store to be mutable.
            if (sampleRecord == null || sampleRecord.getGoal() == 0) {
                SampleRecord record = new SampleRecord();
                record.setGoal(10000);
                record.setDate(startDate);

                dataList.add(record);
            }
        }
        return dataList;
    }

    /**
     * Worker for SampleRecord downloads. Its window is stopTime minus numOfDays days, clamped at
     * 0, while the reread goes back to the window that loadSampleRecords computes.
     */
    private void fetchSampleRecords(final Context context, final int numOfDays,
                   final Date stopTime, final boolean retried, final DataCallbacks.SyncProgressCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // Example: numOfDays 1 with stopTime at 08:00 gives a start 24 hours earlier
                    // at 08:00. The query then starts at 00:00:00 of the previous date and ends at
                    // 23:59:59 of stopTime's date.
                    long start = (stopTime.getTime() - (numOfDays * dayMillis));
                    start = start > 0 ? start : 0;
                    final long startTime = start;

                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    String queryEnd = ContractHelper.formatDate(stopTime, "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getSampleRecords(gid, queryStart, queryEnd, new DataCallbacks.SyncProgressCallback() {
                        @Override
                        public void onSuccess(List<SampleRecord> records) {
                            // The local delete spans startTime to the exact stopTime instant,
                            // while the reread below uses the getDayStart and getDayEnd window of
                            // loadSampleRecords.
                            ContractHelper.getInstance(context).deleteSampleRecords(startTime, stopTime.getTime());
                            ContractHelper.getInstance(context).insertSampleRecords((ArrayList<SampleRecord>) records);

                            // Rereads with numOfDays and stopTime rather than startTime, so the
                            // reply uses the same window and the same placeholder rule as a
                            // Database request.
                            List<SampleRecord> dataList = loadSampleRecords(context, numOfDays, stopTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchSampleRecords(context, numOfDays, stopTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();

    }

    /**
     * Cloud and Database windows differ here as they do for steps. The sleep variants also shift
     * the local bounds by 21 hours in loadSleepRecords and use 21:00 cut-offs in the server query.
     */
    public void getSleepRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.SleepListener listener) {
        switch (source) {
            case Cloud: {
                // Only the date part of start reaches the server, because fetchSleepRecords
                // formats it as yyyy-MM-dd. The extra 2,000 ms changes anything only when the
                // subtraction lands within 2 s before midnight, which moves the start onto the
                // next date. The clamp at 0 keeps the instant from going negative.
                long start = (stopTime.getTime() - (numOfDays * dayMillis) + 2000);
                start = start > 0 ? start : 0;

                fetchSleepRecords(context, start, stopTime.getTime(), false, listener);
                break;
            }
            // The Database window uses getSleepDayStart and getSleepDayEnd rather than getDayStart
            // and getDayEnd. loadSleepRecords then adds its own offsets on top.
            case Database: {
                Date endDate = ContractHelper.getSleepDayEnd(stopTime);
                Date startDate = new Date(ContractHelper.getSleepDayStart(stopTime).getTime() - (numOfDays * dayMillis));
                List<SleepRecord> dataList = loadSleepRecords(context, startDate.getTime(), endDate.getTime());
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Raw bounds for both sources, as in getStepRecord2sBetween. The 21-hour shift in
     * loadSleepRecords still applies to a Database reply.
     */
    public void getSleepRecordsBetween(Context context, DataSource source, Long startTime, Long endTime, DataCallbacks.SleepListener listener) {
        switch (source) {
            case Cloud:
                fetchSleepRecords(context, startTime, endTime, false, listener);
                break;
            case Database:
                List<SleepRecord> dataList = loadSleepRecords(context, startTime, endTime);
                listener.onSuccess(dataList);
                break;
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Shifts both bounds forward before reading: the start by 21 hours plus 1 second and the end
     * by 21 hours. Both parameters are reassigned only locally, and the Long values the caller
     * holds stay as they were.
     */
    private List<SleepRecord> loadSleepRecords(Context context, Long startTime, Long endTime) {
        // 21 * 60 * 60 * 1000 is 75,600,000, which fits in an int before it is added to the Long.
        // Example: a start at 00:00:00 is read from 21:00:01 that day and an end at 00:00:00 up to
        // 21:00:00, the same clock times fetchSleepRecords sends the server.
        startTime = startTime + (21 * 60 * 60 * 1000) + 1000;
        endTime = endTime + (21 * 60 * 60 * 1000);
        return ContractHelper.getInstance(context).getSleepRecords(startTime, endTime);
    }

    /**
     * Worker for SleepRecord downloads. Unlike the other record workers, its server window is
     * anchored at 21:00 on each end date instead of at midnight.
     */
    private void fetchSleepRecords(final Context context, final Long startTime, final Long endTime, final boolean retried, final DataCallbacks.SleepListener callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // The start is its formatted date with 21:00:01 and the end its date with
                    // 21:00:00. Example: getSleepRecords with stopTime at 10:00 and numOfDays 1
                    // has a start at 10:00:02 on the previous date, so the query runs from
                    // 21:00:01 on that date to 21:00:00 on stopTime's date.
                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 21:00:01";
                    String queryEnd = ContractHelper.formatDate(new Date(endTime), "yyyy-MM-dd") + " 21:00:00";

                    apiClient.getSleepRecords(gid, queryStart, queryEnd, new DataCallbacks.SleepListener() {
                        @Override
                        public void onSuccess(List<SleepRecord> records) {
                            // The delete uses the unshifted startTime and endTime, while the
                            // reread below goes through loadSleepRecords and so reads the range
                            // shifted by 21 hours.
                            ContractHelper.getInstance(context).deleteSleepRecords(startTime, endTime);
                            ContractHelper.getInstance(context).insertSleepRecords((ArrayList<SleepRecord>) records);

                            // Example: bounds at 00:00:00 on two dates delete stored rows between
                            // those midnights and then read from 21:00:01 on the first date to
                            // 21:00:00 on the second.
                            List<SleepRecord> dataList = loadSleepRecords(context, startTime, endTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchSleepRecords(context, startTime, endTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The listener type is DataCallbacks.WeightListener, which receives HeartRateRecord lists
     * here. Windows follow the same Cloud and Database split as getStepRecord2s.
     */
    public void getHeartRateRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.WeightListener listener) {
        switch (source) {
            case Cloud: {
                // Example: numOfDays 0 makes start equal to stopTime, so the server query covers
                // only stopTime's date from 00:00:00 to 23:59:59.
                long start = stopTime.getTime() - (numOfDays * dayMillis);
                start = start > 0 ? start : 0;
                fetchHeartRateRecords(context, start, stopTime.getTime(), false, listener);
                break;
            }
            case Database: {
                Date endDate = ContractHelper.getDayEnd(stopTime);
                Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
                List<HeartRateRecord> dataList = loadHeartRateRecords(context, startDate.getTime(), endDate.getTime());
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Raw-bound variant. Database reads exactly startTime to endTime, with no widening to days.
     */
    public void getHeartRateRecordsBetween(Context context, DataSource source, Long startTime, Long endTime, DataCallbacks.WeightListener listener) {
        switch (source) {
            case Cloud:
                fetchHeartRateRecords(context, startTime, endTime, false, listener);
                break;
            case Database:
                List<HeartRateRecord> dataList = loadHeartRateRecords(context, startTime, endTime);
                listener.onSuccess(dataList);
                break;
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * A plain store read over the bounds given; unlike the sleep read, no offset is applied.
     */
    private List<HeartRateRecord> loadHeartRateRecords(Context context, Long startTime, Long endTime) {
        return ContractHelper.getInstance(context).getHeartRateRecords(startTime, endTime);
    }

    /**
     * Worker for heart-rate downloads, with the same shape as fetchStepRecord2s: a whole-date
     * server query, then delete, insert and reread on the raw bounds.
     */
    private void fetchHeartRateRecords(final Context context, final Long startTime, final Long endTime, final boolean retried, final DataCallbacks.WeightListener callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    String queryEnd = ContractHelper.formatDate(new Date(endTime), "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getHeartRateRecords(gid, queryStart, queryEnd, new DataCallbacks.WeightListener() {
                        @Override
                        public void onSuccess(List<HeartRateRecord> records) {
                            // The delete comes before the insert, so rows from an earlier download
                            // of the same range are replaced rather than kept beside the new ones.
                            ContractHelper.getInstance(context).deleteHeartRateRecords(startTime, endTime);
                            ContractHelper.getInstance(context).insertHeartRateRecords((ArrayList<HeartRateRecord>) records);
                            List<HeartRateRecord> dataList = loadHeartRateRecords(context, startTime, endTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchHeartRateRecords(context, startTime, endTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });

                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Local only and synchronous. Reads summaries over the same getDayStart and getDayEnd window
     * as the Database branches above.
     */
    public List<ActivitySummary> getActivitySummaries(Context context, int numOfDays, Date stopTime) {
        Date endDate = ContractHelper.getDayEnd(stopTime);
        Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));

        List<ActivitySummary> list = ContractHelper.getInstance(context).getActivitySummaries(startDate.getTime(), endDate.getTime());
        // An empty range falls back to the summary stored for endDate, which is added when
        // present; otherwise the empty list is returned. This appends to the list from the store,
        // so that list must be mutable.
        if (list.isEmpty()) {
            ActivitySummary summary = ContractHelper.getInstance(context).getActivitySummary(endDate);
            if (summary != null)
                list.add(summary);
        }
        return list;
    }

    /**
     * Same layout as getSampleRecords. Cloud lets the worker compute its window from numOfDays and
     * stopTime; Database reads through loadStepRecords.
     */
    public void getStepRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.StepsCallback listener) {
        switch (source) {
            case Cloud: {
                fetchStepRecords(context, numOfDays, stopTime, false, listener);
                break;
            }
            case Database: {
                List<StepRecord> dataList = loadStepRecords(context, numOfDays, stopTime);
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * The window runs from getDayStart(stopTime) minus numOfDays days to getDayEnd(stopTime). It
     * is also used for the reread after a download.
     */
    private List<StepRecord> loadStepRecords(Context context, int numOfDays, Date stopTime) {
        Date endDate = ContractHelper.getDayEnd(stopTime);
        Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
        return ContractHelper.getInstance(context).getStepRecords(startDate.getTime(), endDate.getTime());
    }

    /**
     * Worker for StepRecord downloads. It differs from fetchStepRecord2s in its final reread,
     * which reuses numOfDays and stopTime through loadStepRecords instead of the raw start.
     */
    private void fetchStepRecords(final Context context, final int numOfDays,
                   final Date stopTime, final boolean retried, final DataCallbacks.StepsCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    long start = (stopTime.getTime() - (numOfDays * dayMillis));
                    start = start > 0 ? start : 0;
                    final long startTime = start;

                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    String queryEnd = ContractHelper.formatDate(stopTime, "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getStepRecords(gid, queryStart, queryEnd, new DataCallbacks.StepsCallback() {
                        @Override
                        public void onSuccess(List<StepRecord> records) {
                            // The delete ends at the stopTime instant, so it clears stored rows
                            // from the clamped start up to stopTime, while the reread covers the
                            // wider window of loadStepRecords.
                            ContractHelper.getInstance(context).deleteStepRecords(startTime, stopTime.getTime());
                            ContractHelper.getInstance(context).insertStepRecords((ArrayList<StepRecord>) records);

                            List<StepRecord> list = loadStepRecords(context, numOfDays, stopTime);
                            callback.onSuccess(list);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchStepRecords(context, numOfDays, stopTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The count of all stored StepRecords, read straight from the store with no time window.
     */
    public int getStepRecordCount(Context context) {
        return ContractHelper.getInstance(context).getStepRecordCount();
    }

    /**
     * Workout records, with the same Cloud and Database split as getStepRecords.
     */
    public void getWorkoutRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.WorkoutsCallback listener) {
        switch (source) {
            case Cloud: {
                fetchWorkoutRecords(context, numOfDays, stopTime, false, listener);
                break;
            }
            case Database: {
                List<WorkoutRecord> dataList = loadWorkoutRecords(context, numOfDays, stopTime);
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * The same day-bounded window as loadStepRecords, applied to workouts; it serves both the
     * Database reply and the reread after a download.
     */
    private List<WorkoutRecord> loadWorkoutRecords(Context context, int numOfDays, Date stopTime) {
        Date endDate = ContractHelper.getDayEnd(stopTime);
        Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
        return ContractHelper.getInstance(context).getWorkoutRecords(startDate.getTime(), endDate.getTime());
    }

    /**
     * Worker for workout downloads. It computes the clamped start, queries whole dates, then
     * replaces and rereads the same way fetchStepRecords does.
     */
    private void fetchWorkoutRecords(final Context context, final int numOfDays,
                   final Date stopTime, final boolean retried, final DataCallbacks.WorkoutsCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    long start = (stopTime.getTime() - (numOfDays * dayMillis));
                    start = start > 0 ? start : 0;
                    final long startTime = start;

                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    String queryEnd = ContractHelper.formatDate(stopTime, "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getWorkoutRecords(gid, queryStart, queryEnd, new DataCallbacks.WorkoutsCallback() {
                        @Override
                        public void onSuccess(List<WorkoutRecord> records) {
                            // Example: numOfDays 2 with stopTime at 12:00 deletes stored workouts
                            // from 48 hours before that 12:00 up to 12:00, then inserts the
                            // server's list.
                            ContractHelper.getInstance(context).deleteWorkoutRecords(startTime, stopTime.getTime());
                            ContractHelper.getInstance(context).insertWorkoutRecords((ArrayList<WorkoutRecord>) records);

                            // The reply comes from the store through loadWorkoutRecords, not from
                            // the downloaded list, so it also includes stored rows outside the
                            // deleted span but inside the day window.
                            List<WorkoutRecord> dataList = loadWorkoutRecords(context, numOfDays, stopTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchWorkoutRecords(context, numOfDays, stopTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The count of all stored workouts, with no window, read on the caller's thread.
     */
    public int getWorkoutRecordCount(Context context) {
        return ContractHelper.getInstance(context).getWorkoutRecordCount();
    }

    /**
     * Detail records, with the same Cloud and Database split as getStepRecords.
     */
    public void getDetailRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.DetailsCallback listener) {
        switch (source) {
            case Cloud: {
                fetchDetailRecords(context, numOfDays, stopTime, false, listener);
                break;
            }
            case Database: {
                List<DetailRecord> dataList = loadDetailRecords(context, numOfDays, stopTime);
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * The day-bounded window for details; it serves both the Database reply and the reread after a
     * download.
     */
    private List<DetailRecord> loadDetailRecords(Context context, int numOfDays, Date stopTime) {
        Date endDate = ContractHelper.getDayEnd(stopTime);
        Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
        return ContractHelper.getInstance(context).getDetailRecords(startDate.getTime(), endDate.getTime());
    }

    /**
     * Worker for detail downloads, with the same clamp, whole-date query and delete, insert and
     * reread steps as fetchWorkoutRecords.
     */
    private void fetchDetailRecords(final Context context, final int numOfDays,
                   final Date stopTime, final boolean retried, final DataCallbacks.DetailsCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    long start = (stopTime.getTime() - (numOfDays * dayMillis));
                    start = start > 0 ? start : 0;
                    final long startTime = start;

                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    String queryEnd = ContractHelper.formatDate(stopTime, "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getDetailRecords(gid, queryStart, queryEnd, new DataCallbacks.DetailsCallback() {
                        @Override
                        public void onSuccess(List<DetailRecord> records) {
                            // Clears stored details from the clamped start to the stopTime instant
                            // before inserting, so a repeated download of the same span replaces
                            // those rows.
                            ContractHelper.getInstance(context).deleteDetailRecords(startTime, stopTime.getTime());
                            ContractHelper.getInstance(context).insertDetailRecords((ArrayList<DetailRecord>) records);

                            List<DetailRecord> dataList = loadDetailRecords(context, numOfDays, stopTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchDetailRecords(context, numOfDays, stopTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The count of all stored detail records, with no window.
     */
    public int getDetailRecordCount(Context context) {
        return ContractHelper.getInstance(context).getDetailRecordCount();
    }

    /**
     * Interval records, with the same Cloud and Database split as getStepRecords.
     */
    public void getIntervalRecords(Context context, DataSource source, int numOfDays, Date stopTime, DataCallbacks.IntervalsCallback listener) {
        switch (source) {
            case Cloud: {
                fetchIntervalRecords(context, numOfDays, stopTime, false, listener);
                break;
            }
            case Database: {
                List<IntervalRecord> dataList = loadIntervalRecords(context, numOfDays, stopTime);
                listener.onSuccess(dataList);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * The day-bounded window for intervals; it serves both the Database reply and the reread after
     * a download.
     */
    private List<IntervalRecord> loadIntervalRecords(Context context, int numOfDays, Date stopTime) {
        Date endDate = ContractHelper.getDayEnd(stopTime);
        Date startDate = new Date(ContractHelper.getDayStart(stopTime).getTime() - (numOfDays * dayMillis));
        return ContractHelper.getInstance(context).getIntervalRecords(startDate.getTime(), endDate.getTime());
    }

    /**
     * Worker for interval downloads, with the same steps as fetchWorkoutRecords.
     */
    private void fetchIntervalRecords(final Context context, final int numOfDays,
                   final Date stopTime, final boolean retried, final DataCallbacks.IntervalsCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    long start = (stopTime.getTime() - (numOfDays * dayMillis));
                    start = start > 0 ? start : 0;
                    final long startTime = start;

                    String queryStart = ContractHelper.formatDate(new Date(startTime), "yyyy-MM-dd") + " 00:00:00";
                    String queryEnd = ContractHelper.formatDate(stopTime, "yyyy-MM-dd") + " 23:59:59";

                    apiClient.getIntervalRecords(gid, queryStart, queryEnd, new DataCallbacks.IntervalsCallback() {
                        @Override
                        public void onSuccess(List<IntervalRecord> records) {
                            // Same delete-then-insert order as the other record downloads. The
                            // reread below uses the day window of loadIntervalRecords.
                            ContractHelper.getInstance(context).deleteIntervalRecords(startTime, stopTime.getTime());
                            ContractHelper.getInstance(context).insertIntervalRecords((ArrayList<IntervalRecord>) records);

                            List<IntervalRecord> dataList = loadIntervalRecords(context, numOfDays, stopTime);
                            callback.onSuccess(dataList);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchIntervalRecords(context, numOfDays, stopTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The public start of an activity download with a fresh re-login budget. startActivitySync
     * decides whether the download is full or incremental.
     */
    public void syncActivities(Context context, DataCallbacks.ActivityListCallback listener) {
        startActivitySync(context, false, listener);
    }

    /**
     * Chooses between a full download from page 0 and an incremental one from lastUpdateTime. With
     * no stored activities it always downloads in full. Otherwise it downloads changes since
     * lastUpdateTime when one is stored, and in full when that preference is empty. Nothing in
     * this class writes lastUpdateTime.
     */
    private void startActivitySync(Context context, boolean retried, DataCallbacks.ActivityListCallback listener) {
        boolean shouldGetAllActivities = true;
        String lastUpdateTime = "";

        if (getActivityCount(context) != 0) {
            lastUpdateTime = "" + context.getSharedPreferences("listActivities", 0).getString("lastUpdateTime", "");
            if (lastUpdateTime.length() == 0) {
                shouldGetAllActivities = true;
            } else {
                shouldGetAllActivities = false;
            }
        }

        // Either path stores the result and then fetches activity details before the listener
        // hears back.
        if (shouldGetAllActivities)
            fetchActivityPage(context, 0, retried, listener);
        else
            fetchActivitiesSince(context, lastUpdateTime, retried, listener);
    }

    /**
     * Downloads one page of activities at pageIndex and hands it to saveActivities. The repeat
     * after a re-login asks for the same pageIndex.
     */
    private void fetchActivityPage(final Context context, final int pageIndex, final boolean retried, final DataCallbacks.ActivityListCallback callback) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // 100 is the page size argument. pageIndex comes from startActivitySync, which
                    // passes 0, or from getActivities, which passes the stored activity count.
                    apiClient.getActivities(context, gid, pageIndex, 100, new DataCallbacks.ActivityListCallback() {
                        @Override
                        public void onSuccess(List<ActivityModel> models) {
                            // On success the flow goes on to saveActivities, which starts the
                            // details request. The page itself is never passed to the caller.
                            saveActivities(context, models, callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchActivityPage(context, pageIndex, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Downloads activities changed since lastUpdateTime, then stores them and fetches details like a
     * full page download.
     */
    private void fetchActivitiesSince(final Context context, final String lastUpdateTime, final boolean retried, final DataCallbacks.ActivityListCallback callback) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }

                    String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // Same success and re-login handling as fetchActivityPage. Only the request
                    // differs: it is keyed by lastUpdateTime instead of a page index.
                    apiClient.getActivitiesSince(context, gid, lastUpdateTime, new DataCallbacks.ActivityListCallback() {
                        @Override
                        public void onSuccess(List<ActivityModel> models) {
                            saveActivities(context, models, callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchActivitiesSince(context, lastUpdateTime, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Inserts the downloaded activities, then starts fetchActivityDetails with retried false, so
     * the details request has its own re-login budget even if the list request already used one.
     * The cast requires the list to be an ArrayList.
     */
    private void saveActivities(Context context, List<ActivityModel> models, DataCallbacks.ActivityListCallback callback) {
        ContractHelper.getInstance(context).insertActivities((ArrayList<ActivityModel>) models);
        fetchActivityDetails(context, false, callback);
    }

    /**
     * Downloads activity details as one JSON array for the current gid and stores it when it is
     * non-empty. It then answers with every stored activity rather than only the new ones.
     */
    private void fetchActivityDetails(final Context context, final boolean retried, final DataCallbacks.ActivityListCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    apiClient.getActivityDetailsJson(gid, new DataCallbacks.JsonArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray) {
                            // An empty array skips the save, so stored details are left as they
                            // are.
                            if (jsonArray.length() > 0)
                                ContractHelper.getInstance(context).saveActivityDetailsJson(jsonArray);
                            // The reply is the full stored list from loadActivities, so even a
                            // one-page download answers with all activities held locally.
                            List<ActivityModel> list = loadActivities(context);
                            callback.onSuccess(list);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else {
                                callback.onError(errorCode, errorMessage);
                            }
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchActivityDetails(context, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * In Cloud, continueFromCount requests the page whose index is the stored activity count;
     * otherwise startActivitySync runs. Database answers synchronously with all stored activities.
     */
    public void getActivities(Context context, boolean continueFromCount, DataSource source, DataCallbacks.ActivityListCallback listener) {

        // Counted on every call before the switch, including Database calls, where the value is
        // not used.
        int count = getActivityCount(context);
        switch (source) {
            case Cloud: {
                if (continueFromCount) {
                    // Example: with 250 activities stored, pageIndex 250 is requested with page
                    // size 100.
                    fetchActivityPage(context, count, false, listener);
                } else {
                    startActivitySync(context, false, listener);
                }
                break;
            }
            case Database: {
                listener.onSuccess(loadActivities(context));
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * A store count on the caller's thread; startActivitySync and getActivities both use it.
     */
    private int getActivityCount(Context context) {
        return ContractHelper.getInstance(context).getActivityCount();
    }

    /**
     * Every stored activity, with no window or paging; it serves both Database replies and the end
     * of a download.
     */
    private List<ActivityModel> loadActivities(Context context) {
        return ContractHelper.getInstance(context).getActivities();
    }

    /**
     * Cloud runs a server request through fetchProfile and then answers from the store. Database
     * answers synchronously from the store.
     */
    public void getProfile(Context context, DataSource source, DataCallbacks.ProfileCallback listener) {

        switch (source) {
            case Cloud: {
                fetchProfile(context, false, listener);
                break;
            }
            case Database: {
                listener.onSuccess(loadProfile(context));
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * The stored profile exactly as ContractHelper returns it; it is used for both sources.
     */
    private ProfileRecord loadProfile(Context context) {
        return ContractHelper.getInstance(context).getProfile();
    }

    /**
     * Requests the profile for the current gid together with a range from the start of the current
     * week to today, both sent as yyyy-MM-dd dates.
     */
    private void fetchProfile(final Context context, final boolean retried, final DataCallbacks.ProfileCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // Both bounds come from new Date() read on this worker thread, so the range
                    // ends at today's date on the device clock when the thread runs.
                    Date startOfWeek = ContractHelper.getWeekStart(new Date());

                    String startTime = ContractHelper.formatDate(startOfWeek, "yyyy-MM-dd");
                    String endTime = ContractHelper.formatDate(new Date(), "yyyy-MM-dd");

                    apiClient.getProfile(context, gid, startTime, endTime, new DataCallbacks.ProfileCallback() {
                        @Override
                        public void onSuccess(ProfileRecord model) {
                            // The model passed to onSuccess is not used. The caller gets the
                            // profile read from the store after the request succeeds.
                            callback.onSuccess(loadProfile(context));
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchProfile(context, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();

            }
        };
        thread.start();
    }

    /**
     * Cloud uploads the stored activity with this id, posts its details and downloads it again
     * before replying. Database just returns the stored activity.
     */
    public void getActivity(Context context, DataSource source, int id, DataCallbacks.ActivityCallback listener) {

        switch (source) {
            case Cloud: {
                // The lookup happens on the caller's thread before any worker starts, and whatever
                // it returns is passed on as it is.
                ActivityModel activityModel = loadActivity(context, id);
                postActivity(context, activityModel, false, listener);
                break;
            }
            case Database: {
                ActivityModel activityModel = loadActivity(context, id);
                listener.onSuccess(activityModel);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * A public read of a single activity. It serves both replies of getActivity and the reread
     * after downloadActivity.
     */
    public ActivityModel loadActivity(Context context, int id) {
        return ContractHelper.getInstance(context).getActivity(id);
    }

    /**
     * The first of three chained requests: post the activity, then postActivityDetails, then
     * downloadActivity. Each stage starts with retried false, so each can log in again once on its
     * own.
     */
    private void postActivity(final Context context, final ActivityModel activityModel, final boolean retried, final DataCallbacks.ActivityCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.postActivity(activityModel, new DataCallbacks.ActivityCallback() {
                        @Override
                        public void onSuccess(ActivityModel model) {
                            // The model returned by the server, not the one that was posted, goes
                            // on to the details upload.
                            postActivityDetails(context, model, false, callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                postActivity(context, activityModel, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The second stage uploads the activity's details and passes the server's returned model to
     * downloadActivity.
     */
    private void postActivityDetails(final Context context, final ActivityModel activityModel, final boolean retried, final DataCallbacks.ActivityCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.postActivityDetails(activityModel, new DataCallbacks.ActivityCallback() {
                        @Override
                        public void onSuccess(ActivityModel model) {
                            // The downloaded copy is what finally reaches the caller, after it has
                            // been stored and reread.
                            downloadActivity(context, model, false, callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                postActivityDetails(context, activityModel, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Skips both uploads and only downloads the activity again, storing it and replying from the
     * store.
     */
    public void refreshActivity(Context context, ActivityModel activityModel, DataCallbacks.ActivityCallback callback) {
        downloadActivity(context, activityModel, false, callback);
    }

    /**
     * Fetches one activity from the server, saves it, then rereads it by the returned model's
     * activity id. A repeat after a re-login uses the model that was first passed in.
     */
    private void downloadActivity(final Context context, final ActivityModel activityModel, final boolean retried, final DataCallbacks.ActivityCallback callback) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.fetchActivity(context, activityModel, new DataCallbacks.ActivityCallback() {
                        @Override
                        public void onSuccess(ActivityModel model) {
                            ContractHelper.getInstance(context).saveActivity(model);
                            // The reply is the stored copy reloaded by id, so it shows what
                            // saveActivity wrote rather than the object the server returned.
                            callback.onSuccess(loadActivity(context, model.getActivityId()));
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);

                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                downloadActivity(context, activityModel, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Rankings are never stored. Cloud forwards the server's string as it arrives; Database always
     * answers with an empty string from loadRanking.
     */
    public void getRanking(Context context, DataSource source, String period, String window, String asOfDate, int first, int limit, DataCallbacks.RankingDataCallback listener) {

        switch (source) {
            case Cloud: {
                fetchRanking(context, period, window, asOfDate, first, limit, false, listener);
                break;
            }
            case Database: {
                // Answered synchronously, and always with an empty string.
                String ranking = loadRanking(context);
                listener.onSuccess(ranking);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Always an empty string; the Database branch of getRanking replies with it.
     */
    private String loadRanking(Context context) {
        return "";
    }

    /**
     * Sends the current gid with period, window, asOfDate, first and limit, and forwards the
     * result string unchanged. All six query values are captured, so the repeat after a re-login
     * sends the same query.
     */
    private void fetchRanking(final Context context, final String period, final String window, final String asOfDate, final int first, final int limit,
                   final boolean retried, final DataCallbacks.RankingDataCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    apiClient.getRanking(context, gid, period, window, asOfDate, first, limit, new DataCallbacks.RankingDataCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // Forwarded as received; nothing here parses or stores it.
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else {
                                callback.onError(errorCode, errorMessage);
                            }
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchRanking(context, period, window, asOfDate, first, limit, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Like getRanking but keyed by teamId. Database answers with an empty string.
     */
    public void getRankingGroup(Context context, DataSource source, String teamId, String period, String window, String asOfDate, int first, int limit, DataCallbacks.RankingGroupCallback listener) {
        switch (source) {
            case Cloud: {
                fetchRankingGroup(context, teamId, period, window, asOfDate, first, limit, false, listener);
                break;
            }
            case Database: {
                String result = loadRankingGroup(context);
                listener.onSuccess(result);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Always returns an empty string; getTeams uses it for its Database reply too.
     */
    private String loadRankingGroup(Context context) {
        return "";
    }

    /**
     * No gid is read here: the request is keyed by teamId alone, with the same paging values as
     * fetchRanking.
     */
    private void fetchRankingGroup(final Context context, final String teamId, final String period, final String window, final String asOfDate,
                   final int first, final int limit, final boolean retried, final DataCallbacks.RankingGroupCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    // The client receives teamId where the other requests pass the account gid.
                    apiClient.getRankingGroup(context, teamId, period, window, asOfDate, first, limit, new DataCallbacks.RankingGroupCallback() {
                        @Override
                        public void onSuccess(String result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else {
                                callback.onError(errorCode, errorMessage);
                            }
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchRankingGroup(context, teamId, period, window, asOfDate, first, limit, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Cloud returns the server's team list string as received. Database replies with
     * loadRankingGroup, which is an empty string.
     */
    public void getTeams(Context context, DataSource source, DataCallbacks.JsonStringListener listener) {

        switch (source) {
            case Cloud: {
                fetchTeams(context, false, listener);
                break;
            }
            case Database: {
                String ranking = loadRankingGroup(context);
                listener.onSuccess(ranking);
                break;
            }
            default:
                listener.onError(612, null);
                break;
        }
    }

    /**
     * Requests the teams of the current gid and passes the string on without storing it, so a
     * later Database request never returns it.
     */
    private void fetchTeams(final Context context, final boolean retried, final DataCallbacks.JsonStringListener callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    apiClient.getTeams(context, gid, new DataCallbacks.JsonStringListener() {
                        @Override
                        public void onSuccess(String string) {
                            // Passed through untouched; the caller receives the server's text as
                            // it is.
                            callback.onSuccess(string);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (errorCode == 401 && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else {
                                callback.onError(errorCode, errorMessage);
                            }
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchTeams(context, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The stored device is looked up by its device name.
     */
    public void checkFirmware(Context context, String deviceName, DataCallbacks.FirmwareCallback listener) {
        fetchFirmwareInfo(context, deviceName, false, listener);
    }

    /**
     * The device lookup runs on the caller's thread. A name with no stored device is reported as
     * 609 at once, before any thread starts. A re-login repeat runs this lookup again.
     */
    private void fetchFirmwareInfo(final Context context, final String deviceName, final boolean retried, final DataCallbacks.FirmwareCallback callback) {
        // The DeviceInfo is found by name. A missing one ends the call here with 609, the same
        // code reportError uses for exceptions while the network is up.
        final DeviceInfo device = ContractHelper.getInstance(context).getDeviceInfo(deviceName);
        if (device == null) {
            callback.onError(609, String.format("Device %s doesn't exist in database", deviceName));
            return;
        }

        try {
            // The stored device JSON is parsed here, on the caller's thread. If it is not valid
            // JSON, the JSONException handler below answers success with version "0" and an empty
            // date and change list, and no request is sent.
            JSONObject deviceJson = new JSONObject(device.getDeviceJson());
            // optString gives an empty string when firmwareVersion is absent, so the server then
            // receives an empty current version.
            final String firmwareVersion = "" + deviceJson.optString("firmwareVersion");
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        if (apiClient == null) {
                            apiClient = new DataUpdateApi(context);
                            apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }
                        apiClient.checkFirmware(context, deviceName, firmwareVersion, new DataCallbacks.FirmwareCallback() {
                            @Override
                            public void onSuccess(String latestVersion, String latestDate, String changes) {
                                callback.onSuccess(latestVersion, latestDate, changes);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (errorCode == 401 && !retried) {
                                    AuthRetryHelper helper = new AuthRetryHelper();
                                    if (helper.isAccountLogin(context))
                                        helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                    else
                                        helper.loginWithToken(context, helper.getToken(context), retryListener);
                                } else {
                                    callback.onError(errorCode, errorMessage);
                                }
                            }

                            public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                                @Override
                                public void onResult(boolean isSuccessful) {
                                    if (apiClient != null)
                                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                    fetchFirmwareInfo(context, deviceName, true, callback);
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    callback.onError(errorCode, errorMessage);
                                }
                            };
                        });
                    } catch (Exception e) {
                        reportError(e, context, callback);
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };
            thread.start();
        } catch (JSONException e) {
            // This success is delivered synchronously, before checkFirmware returns, unlike a
            // server answer, which arrives from a worker thread.
            callback.onSuccess("0", "", "");
        }
    }

    /**
     * Removes duplicate device names from the stored list, keeping for each name the record whose
     * updatedAt compares greatest. Example: A(1), B(2), A(3) gives [B, A(3)], because a replacing
     * record is removed and appended at the end. When updatedAt values are equal, the record seen
     * first is kept.
     */
    public List<DeviceInfo> getDevices(Context context) {
        List<DeviceInfo> devices = ContractHelper.getInstance(context).getDevices();
        ArrayList<DeviceInfo> deviceInfo = new ArrayList<>();
        for (DeviceInfo device : devices) {
            boolean isAdded = false;
            for (DeviceInfo dev : deviceInfo) {
                // Names are compared with equals, so the match is case-sensitive, and a null name
                // on the record being checked throws NullPointerException.
                if (device.getDeviceName().equals(dev.getDeviceName())) {
                    isAdded = true;
                    if (device.getUpdatedAt().compareTo(dev.getUpdatedAt()) > 0) {
                        // Removing from deviceInfo inside its own for-each loop is followed
                        // directly by break, so the iteration does not continue over the changed
                        // list.
                        deviceInfo.remove(dev);
                        deviceInfo.add(device);
                    }
                    break;
                }
            }
            if (!isAdded)
                deviceInfo.add(device);
        }
        return deviceInfo;
    }

    /**
     * Always downloads; there is no Database path. The reply is the stored copy read back from
     * preferences.
     */
    public void getSocialNetworks(Context context, DataCallbacks.SocialNetworksCallback listener) {

        fetchSocialNetworks(context, false, listener);
    }

    /**
     * The request carries no gid. After a successful download the list is saved to preferences and
     * then read back for the reply.
     */
    private void fetchSocialNetworks(final Context context, final boolean retried, final DataCallbacks.SocialNetworksCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(context);
                        apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    apiClient.getSocialNetworks(new DataCallbacks.SocialNetworksCallback() {
                        @Override
                        public void onSuccess(JSONArray networks) {
                            // Saves before replying, so the reply read back from preferences is
                            // the stored form of the list.
                            saveSocialNetworks(context, networks);
                            callback.onSuccess(loadSocialNetworks(context));
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // This request also treats a 302 as needing a re-login, in addition to
                            // 401.
                            if ((errorCode == 401 || errorCode == 302) && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(context))
                                    helper.loginWithAccount(context, helper.getAccount(context), helper.getPassword(context), retryListener);
                                else
                                    helper.loginWithToken(context, helper.getToken(context), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchSocialNetworks(context, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Stores the whole list as one JSON string in the SocialNetworkList preferences file, under a
     * key of the same name. apply writes to disk in the background but updates the in-memory copy
     * first, so loadSocialNetworks right after sees the new value.
     */
    private void saveSocialNetworks(Context context, JSONArray networks) {
        SharedPreferences pref = context.getSharedPreferences("SocialNetworkList", 0);
        pref.edit().putString("SocialNetworkList", networks.toString()).apply();
    }

    /**
     * Parses the stored string. When nothing is stored the default is an empty string, which
     * JSONArray rejects with JSONException, so the result is an empty array; any unparsable value
     * gives the same result.
     */
    private JSONArray loadSocialNetworks(Context context) {
        JSONArray list;
        try {
            list = new JSONArray(context.getSharedPreferences("SocialNetworkList", 0).getString("SocialNetworkList", ""));
        } catch (JSONException e) {
            list = new JSONArray();
        }
        return list;
    }

    /**
     * Normalises the code before any request: colons are removed and letters upper-cased, so
     * "ab:cd:12" becomes "ABCD12". toUpperCase without a Locale uses the device's default locale.
     * A null code throws NullPointerException here.
     */
    public void getShareCode(Activity activity, String code, String displayName, DataCallbacks.ImageListener listener) {

        code = code.replace(":", "").toUpperCase();
        fetchShareCode(activity, code, displayName, false, listener);
    }

    /**
     * Takes an Activity rather than a Context because createQrCode needs its window to size the
     * image. The same Activity also serves as the Context for preferences and re-login.
     */
    private void fetchShareCode(final Activity activity, final String code, final String displayName, final boolean retried, final DataCallbacks.ImageListener callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (apiClient == null) {
                        apiClient = new DataUpdateApi(activity);
                        apiClient.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                    }
                    String gid = activity.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
                    // Sends the current gid, the fixed value "1", the normalised code and the
                    // display name.
                    apiClient.getShareCode(gid, "1", code, displayName, new DataCallbacks.ImageListener() {
                        @Override
                        public void onSuccess(Bitmap bitmap, String qrCode) {
                            // The bitmap from the server is dropped. The QR image is drawn locally
                            // from the returned code text, and that text is passed on with it.
                            Bitmap image = createQrCode(activity, qrCode);
                            callback.onSuccess(image, qrCode);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // Like getSocialNetworks, this also retries on a 302.
                            if ((errorCode == 401 || errorCode == 302) && !retried) {
                                AuthRetryHelper helper = new AuthRetryHelper();
                                if (helper.isAccountLogin(activity))
                                    helper.loginWithAccount(activity, helper.getAccount(activity), helper.getPassword(activity), retryListener);
                                else
                                    helper.loginWithToken(activity, helper.getToken(activity), retryListener);
                            } else
                                callback.onError(errorCode, errorMessage);
                        }

                        public final ConnectCallback.ConnectResultListener retryListener = new ConnectCallback.ConnectResultListener() {

                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (apiClient != null)
                                    apiClient.setCookie(activity.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                                fetchShareCode(activity, code, displayName, true, callback);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onError(errorCode, errorMessage);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, activity, callback);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * Draws content as a square black-and-white QR bitmap sized to 80% of the default display's
     * width. Null or empty content returns null without drawing anything.
     */
    private Bitmap createQrCode(Activity activity, String content) {
        Bitmap newImage = null;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Example: a display 1080 px wide gives an 864 × 864 image, which is 746,496 pixels in the
        // array below. The cast truncates, so a 1081 px display (864.8) also gives 864.
        int width = (int) (display.getWidth() * 0.8);
        int height = width;
        if (content != null && !"".equals(content)) {
            if (content.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // Asks the writer to encode the characters of content as UTF-8 bytes, so non-ASCII
            // text is written in that encoding.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = null;
            try {
                bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            } catch (WriterException e) {
                e.printStackTrace();
            }
            // One int per pixel in row-major order: pixel (x, y) sits at y * width + x, which is
            // the layout setPixels reads with stride width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black, 0xff000000, and unset ones opaque white,
                    // 0xffffffff, both with full alpha.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }

                }
            }
            // ARGB_8888 holds the 32-bit ARGB ints above without loss.
            newImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            newImage.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return newImage;
    }

    /**
     * A synchronous pass-through to the store on the caller's thread; there is no server path for
     * entity records.
     */
    public List<EntityRecord> getEntityRecords(Context context) {
        return ContractHelper.getInstance(context).getEntityRecords();
    }

    /**
     * Looks up one stored entity by its string id, on the caller's thread, with no server request.
     */
    public EntityRecord getEntityRecord(Context context, String id) {
        return ContractHelper.getInstance(context).getEntityRecord(id);
    }

    /**
     * A synchronous pass-through returning every stored sub-entity record.
     */
    public List<SubEntityRecord> getSubEntityRecords(Context context) {
        return ContractHelper.getInstance(context).getSubEntityRecords();
    }

    /**
     * Looks up one stored sub-entity by its string id, on the caller's thread.
     */
    public SubEntityRecord getSubEntityRecord(Context context, String id) {
        return ContractHelper.getInstance(context).getSubEntityRecord(id);
    }

    /**
     * The shared failure path for exceptions thrown while a worker sets up or sends its request.
     * It runs on that worker thread, so the callback is called there too.
     */
    private void reportError(Exception e, Context context, DataCallbacks.ErrorCallback callback) {

        // With no network the code is 601 with an empty message. Otherwise it is 609 with
        // e.toString(), which gives the exception's class name followed by its message.
        if (!ContractHelper.isNetworkAvailable(context))
            callback.onError(601, "");
        else
            callback.onError(609, e.toString());
    }
}
