/*
 * Keeps the app's local data in one SQLite database, behind a helper that getInstance shares per
 * application context. Every public method except the two open-helper callbacks is synchronized on
 * the helper and reaches the database through getReadableDatabase or getWritableDatabase. All
 * record kinds share one table: the typed get, insert and delete methods turn objects into JSON
 * and back, while the private insertRecords, queryRecords, latestRecord and deleteRecords do the
 * SQL, keyed by a kind string. Config, state, the sport profile and device settings go through
 * getEntry and putEntry.
 */
package com.melridor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
import com.melridor.database.entity.DeviceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The app's local store (one per application, see ContractHelper.getInstance).
 * <ul>
 * <li>devices: the paired devices, keyed by device name; updateDevice writes by MAC address.</li>
 * <li>profiles: the user settings (DeviceInfo2), one row per id.</li>
 * <li>records: every record kind in one table: kind, time (epoch ms), source, uploaded flag and
 * the record's JSON. A record with the same kind, time and source replaces the stored one.
 * Ranges are inclusive.</li>
 * <li>activities: one row per activity id with its JSON (details merged in).</li>
 * <li>entries: key/value rows: config (EntityRecord), state (SubEntityRecord), the sport profile
 * and the device settings.</li>
 * </ul>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "melridor.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * These strings are written to the kind column of records, so renaming one leaves rows stored
     * under the old string out of every query.
     */
    private static final String KIND_STEP_RECORD2 = "StepRecord2";
    private static final String KIND_SAMPLE = "SampleRecord";
    private static final String KIND_SLEEP = "SleepRecord";
    private static final String KIND_HEART_RATE = "HeartRateRecord";
    private static final String KIND_STEP = "StepRecord";
    private static final String KIND_WORKOUT = "WorkoutRecord";
    private static final String KIND_DETAIL = "DetailRecord";
    private static final String KIND_INTERVAL = "IntervalRecord";
    private static final String KIND_SUMMARY = "ActivitySummary";

    /**
     * These are values of the kind column of entries and need the same care when renamed; each
     * pairs with a key, which is a record id, a device name or the fixed key sport.
     */
    private static final String ENTRY_CONFIG = "config";
    private static final String ENTRY_STATE = "state";
    private static final String ENTRY_PROFILE = "profile";
    private static final String ENTRY_DEVICE_SETTINGS = "deviceSettings";

    /**
     * The shared helper, replaced when getInstance is asked for a different application context;
     * it is read and written only inside that static synchronized method.
     */
    private static DatabaseHelper instance;

    /**
     * The application context the helper was made for, compared by identity in getInstance to
     * decide whether the helper can be reused.
     */
    private final Context context;

    private DatabaseHelper(Context context) {
        // No cursor factory is given; the file is opened on the first getReadableDatabase or
        // getWritableDatabase call, and onCreate runs then if the database is new.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The helper of the context's application (a new application, as each Robolectric test has,
     * gets a new helper).
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Falls back to the given context when it has no application context, so the identity
        // check below always has an object to compare.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Uses != rather than equals, so only the very same application object reuses the helper
        // and any other one gets a new helper.
        if (instance == null || instance.context != application) {
            if (instance != null) {
                // Closes the replaced helper's database before the helper is dropped.
                instance.close();
            }
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // mac has no unique constraint, so several rows may share a MAC or a name. updated holds
        // epoch milliseconds and json holds the whole device; readDevice overwrites the device's
        // name, MAC and time with these columns.
        db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, mac TEXT, updated INTEGER, json TEXT)");
        // AUTOINCREMENT never hands out a deleted id again, even after clearAll, so a profile
        // saved after sign-out gets an id above all earlier ones.
        db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        // UNIQUE (kind, time, source) is what makes insertRecords replace a row instead of adding
        // a duplicate; uploaded is stored as 0 or 1.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, time INTEGER NOT NULL, "
                + "source TEXT NOT NULL DEFAULT '', uploaded INTEGER NOT NULL DEFAULT 0, json TEXT, UNIQUE (kind, time, source))");
        // id is the activity's own id, supplied by the caller, and also serves as the rowid.
        db.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY, json TEXT)");
        // The (kind, key) primary key allows one value per pair, which putEntry relies on; the
        // table still has an implicit rowid, which getEntries uses for order.
        db.execSQL("CREATE TABLE entries (kind TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (kind, key))");
    }

    /**
     * The body is empty, so raising DATABASE_VERSION runs this and leaves the existing tables
     * exactly as they are; only a new database runs onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Empties every table (sign-out). */
    public synchronized void clearAll() {
        // The five deletes run one by one, not inside a transaction, and they leave the
        // AUTOINCREMENT counters as they were.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("devices", null, null);
        db.delete("profiles", null, null);
        db.delete("records", null, null);
        db.delete("activities", null, null);
        db.delete("entries", null, null);
    }

    // ******************** Devices ******************** //

    private DeviceInfo readDevice(Cursor cursor) {
        DeviceInfo device;
        try {
            // A json column that fails to parse gives a blank device instead of skipping the row;
            // in both cases the columns below then set the name, MAC and time.
            device = DeviceInfo.fromJson(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("json"))));
        } catch (JSONException e) {
            device = new DeviceInfo();
        }
        device.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        device.setMacAddress(cursor.getString(cursor.getColumnIndexOrThrow("mac")));
        // deviceValues always writes updated as epoch milliseconds, so this restores either the
        // time of the last write or the device's own updatedAt.
        device.setUpdatedAt(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("updated"))));
        return device;
    }

    /**
     * Builds one row for an insert or an update. The caller picks updated: the current time in
     * updateDevice, the device's own time in insertDevices.
     */
    private ContentValues deviceValues(DeviceInfo device, long updated) {
        ContentValues values = new ContentValues();
        values.put("name", device.getDeviceName());
        values.put("mac", device.getMacAddress());
        values.put("updated", updated);
        values.put("json", device.toJson().toString());
        return values;
    }

    private List<DeviceInfo> queryDevices(String selection, String[] args, String orderBy) {
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        // A null column list selects every column, which readDevice needs; the finally closes the
        // cursor even if a row fails to read.
        Cursor cursor = getReadableDatabase().query("devices", null, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                devices.add(readDevice(cursor));
            }
        } finally {
            cursor.close();
        }
        return devices;
    }

    /** All stored devices in the order they were stored (an ArrayList). */
    public synchronized List<DeviceInfo> getDevices() {
        return queryDevices(null, null, "_id");
    }

    /** The device stored under the name (the newest of several), or null. */
    public synchronized DeviceInfo getDeviceInfo(String deviceName) {
        // Newest updated comes first, and ties go to the row inserted later: rows named Band with
        // updated 1000 and 2000 return the 2000 one.
        List<DeviceInfo> devices = queryDevices("name = ?", new String[]{deviceName}, "updated DESC, _id DESC");
        return devices.isEmpty() ? null : devices.get(0);
    }

    public synchronized boolean hasDevice(String deviceName) {
        // Counts rows by name, so the result is true whether one row or several carry the name.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "devices", "name = ?", new String[]{deviceName}) > 0;
    }

    /**
     * Writes the device over the rows with this MAC address, or adds it when there are none. The
     * row is marked as updated now. Returns the rows written or the new row id; -1 on failure.
     */
    public synchronized long updateDevice(DeviceInfo device, String mac) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = deviceValues(device, System.currentTimeMillis());
        // Rows are found by the mac argument, but the mac written comes from the device, so this
        // can move a row to a new MAC. A null argument becomes '', and rows stored with a NULL mac
        // never match, because = does not match NULL.
        int rows = db.update("devices", values, "mac = ?", new String[]{mac == null ? "" : mac});
        if (rows > 0) {
            // The update count and the insert row id share one return value, so 2 can mean two
            // rows updated or a new row with id 2.
            return rows;
        }
        return db.insert("devices", null, values);
    }

    /** Deletes the devices with this MAC address. */
    public synchronized void deleteDevice(String mac) {
        // As in updateDevice, a null MAC becomes '', so rows whose mac is NULL are not deleted.
        getWritableDatabase().delete("devices", "mac = ?", new String[]{mac == null ? "" : mac});
    }

    /** Adds the devices as given (their own updatedAt); returns how many were added. */
    public synchronized long insertDevices(ArrayList<DeviceInfo> devices) {
        SQLiteDatabase db = getWritableDatabase();
        long count = 0;
        for (DeviceInfo device : devices) {
            long updated = device.getUpdatedAt() != null ? device.getUpdatedAt().getTime() : System.currentTimeMillis();
            // Always inserts and never checks for existing rows, so adding the same device twice
            // stores two rows. insert returns -1 on failure, for example when a null name hits the
            // NOT NULL column, and such devices are not counted.
            if (db.insert("devices", null, deviceValues(device, updated)) != -1) {
                count++;
            }
        }
        return count;
    }

    /** Deletes the given devices (by MAC address). */
    public synchronized void deleteDevices(ArrayList<DeviceInfo> devices) {
        for (DeviceInfo device : devices) {
            // Each call goes through deleteDevice, which re-enters this helper's lock; the deletes
            // share no transaction.
            deleteDevice(device.getMacAddress());
        }
    }

    public synchronized void clearDeviceTable() {
        // Only the devices table is emptied; settings saved by saveDeviceSettings stay in entries.
        getWritableDatabase().delete("devices", null, null);
    }

    /** The stored settings of the device, or null. */
    public synchronized DeviceSettings getDeviceSettings(String deviceName) {
        String json = getEntry(ENTRY_DEVICE_SETTINGS, deviceName);
        // A stored NULL value reads as no settings, the same as a missing row.
        return json == null ? null : new DeviceSettings(deviceName, json);
    }

    /** Stores the settings JSON of the device. */
    public synchronized void saveDeviceSettings(DeviceSettings settings) {
        // Keyed by device name, so saving again for the same name replaces the earlier JSON.
        putEntry(ENTRY_DEVICE_SETTINGS, settings.getDeviceName(), settings.getSettingsJson());
    }

    // ******************** User settings and sport profile ******************** //

    public synchronized ArrayList<DeviceInfo2> getDeviceInfo2List() {
        ArrayList<DeviceInfo2> list = new ArrayList<DeviceInfo2>();
        // Ordered by id, which grows with every insert, so the first row that getSettings takes is
        // the oldest surviving one.
        Cursor cursor = getReadableDatabase().query("profiles", null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                DeviceInfo2 profile;
                try {
                    profile = DeviceInfo2.fromJson(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("json"))));
                } catch (JSONException e) {
                    profile = new DeviceInfo2();
                }
                // The row id is set after parsing, so it wins over any id inside the JSON, and
                // saving the profile back updates this row.
                profile.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                list.add(profile);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Writes the settings over the row with its id, or adds a row (and sets the new id on it).
     * Returns the row id; -1 on failure.
     */
    public synchronized long saveDeviceInfo2(DeviceInfo2 profile) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("json", profile.toJson().toString());
        // Only a positive id is tried as an update. An id of 0 or less, or one whose row is gone
        // (as after clearAll), falls through to an insert.
        if (profile.getId() > 0 && db.update("profiles", values, "id = ?", new String[]{String.valueOf(profile.getId())}) > 0) {
            return profile.getId();
        }
        // SQLite picks the new id; setting it on the profile makes the next save update this row
        // instead of adding another.
        long id = db.insert("profiles", null, values);
        if (id != -1) {
            profile.setId(id);
        }
        return id;
    }

    /** The first user settings row, or null. */
    public synchronized DeviceInfo2 getSettings() {
        ArrayList<DeviceInfo2> list = getDeviceInfo2List();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The stored sport profile; an empty one (all totals 0) when none is stored. */
    public synchronized ProfileRecord getProfile() {
        // The fixed key sport allows one sport profile per database.
        String json = getEntry(ENTRY_PROFILE, "sport");
        if (json != null) {
            try {
                return ProfileRecord.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                // Falls through to the empty profile.
            }
        }
        // Also reached when the stored JSON is malformed, so a missing profile and a broken one
        // look alike to callers.
        return new ProfileRecord();
    }

    public synchronized void saveProfile(ProfileRecord profile) {
        putEntry(ENTRY_PROFILE, "sport", profile.toJson().toString());
    }

    // ******************** Records ******************** //

    private long insertRecords(String kind, List<JSONObject> records, List<Long> times, List<String> sources, List<Boolean> uploaded) {
        // The four lists run in parallel, with index i of each describing the same row, so each
        // must be at least as long as records; a shorter one throws and the whole batch rolls
        // back.
        SQLiteDatabase db = getWritableDatabase();
        long count = 0;
        // The batch runs in one transaction: an exception from any row skips
        // setTransactionSuccessful, so endTransaction rolls back every row written so far.
        db.beginTransaction();
        try {
            for (int i = 0; i < records.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                values.put("time", times.get(i));
                // A null source is stored as '', to match the column's NOT NULL DEFAULT '', so a
                // null source and an empty one share the same UNIQUE key.
                values.put("source", sources.get(i) == null ? "" : sources.get(i));
                values.put("uploaded", uploaded.get(i) ? 1 : 0);
                values.put("json", records.get(i).toString());
                // CONFLICT_REPLACE deletes the row with the same kind, time and source and inserts
                // this one. The new row gets a new _id and this call's uploaded flag, so an
                // uploaded row rewritten with false counts as not uploaded again.
                if (db.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private List<JSONObject> queryRecords(String kind, long startTime, long endTime) {
        // Both bounds are inclusive, so a range from 1000 to 2000 includes rows at exactly 1000
        // and 2000. The string arguments compare as numbers because the time column has INTEGER
        // affinity, and equal times come back in write order.
        return queryRecords("kind = ? AND time >= ? AND time <= ?",
                new String[]{kind, String.valueOf(startTime), String.valueOf(endTime)}, "time, _id", null);
    }

    /**
     * limit is the text of SQLite's LIMIT, or null for all rows. Only the json column is read, so
     * each typed getter rebuilds its objects from the stored JSON alone.
     */
    private List<JSONObject> queryRecords(String selection, String[] args, String orderBy, String limit) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        Cursor cursor = getReadableDatabase().query("records", new String[]{"json"}, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                try {
                    list.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    // A row that is not JSON is skipped.
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The latest record of the kind at or before the time, or null. */
    private JSONObject latestRecord(String kind, long time) {
        // Sorts newest first and keeps one row. With goals stored at 100 and 300, a request for
        // 250 gives the one at 100 and a request for 50 gives null; equal times pick the row
        // written last.
        List<JSONObject> list = queryRecords("kind = ? AND time <= ?", new String[]{kind, String.valueOf(time)}, "time DESC, _id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private void deleteRecords(String kind, long startTime, long endTime) {
        // Uses the same inclusive bounds as queryRecords, so a get and a delete over one range
        // touch the same rows.
        getWritableDatabase().delete("records", "kind = ? AND time >= ? AND time <= ?",
                new String[]{kind, String.valueOf(startTime), String.valueOf(endTime)});
    }

    private int countRecords(String kind) {
        // Counts every row of the kind whatever its time, narrowed from long to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "records", "kind = ?", new String[]{kind});
    }

    /** Collects the columns of a list of records before they are written. */
    private static class Rows {
        final List<JSONObject> json = new ArrayList<JSONObject>();
        final List<Long> times = new ArrayList<Long>();
        final List<String> sources = new ArrayList<String>();
        final List<Boolean> uploaded = new ArrayList<Boolean>();

        /**
         * This is the only place the lists grow, so their sizes and indices always line up for
         * insertRecords.
         */
        void add(JSONObject record, long time, String source, boolean isUploaded) {
            json.add(record);
            times.add(time);
            sources.add(source);
            uploaded.add(isUploaded);
        }
    }

    // StepRecord2: steps of a device for a point in time

    public synchronized List<StepRecord2> getStepRecord2s(long startTime, long endTime) {
        List<StepRecord2> list = new ArrayList<StepRecord2>();
        // queryRecords has already dropped rows that are not JSON, so this list can be shorter
        // than the number of rows stored.
        for (JSONObject json : queryRecords(KIND_STEP_RECORD2, startTime, endTime)) {
            list.add(StepRecord2.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteStepRecord2s(long startTime, long endTime) {
        deleteRecords(KIND_STEP_RECORD2, startTime, endTime);
    }

    public synchronized long insertStepRecord2s(ArrayList<StepRecord2> records) {
        Rows rows = new Rows();
        for (StepRecord2 record : records) {
            // The source joins the source name and device name: source S on device D is keyed S|D,
            // so the same instant from two devices gives two rows. String concatenation turns a
            // null part into the text null, so the key is never null. Rows are stored as not
            // uploaded.
            rows.add(record.toJson(), record.getTimestamp().getTime(), record.getSourceName() + "|" + record.getDeviceName(), false);
        }
        return insertRecords(KIND_STEP_RECORD2, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    // SampleRecord: the daily step goal

    public synchronized List<SampleRecord> getSampleRecords(long startTime, long endTime) {
        List<SampleRecord> list = new ArrayList<SampleRecord>();
        for (JSONObject json : queryRecords(KIND_SAMPLE, startTime, endTime)) {
            list.add(SampleRecord.fromJson(json));
        }
        return list;
    }

    /** The goal in force at the date: the latest one stored at or before it, or null. */
    public synchronized SampleRecord getSampleRecord(Date date) {
        // The date's epoch milliseconds are the upper bound, so a goal stored after the date is
        // never returned.
        JSONObject json = latestRecord(KIND_SAMPLE, date.getTime());
        return json == null ? null : SampleRecord.fromJson(json);
    }

    public synchronized void deleteSampleRecords(long startTime, long endTime) {
        deleteRecords(KIND_SAMPLE, startTime, endTime);
    }

    public synchronized long insertSampleRecords(ArrayList<SampleRecord> records) {
        Rows rows = new Rows();
        for (SampleRecord record : records) {
            // The empty source leaves one goal per timestamp, so a second goal for the same date
            // replaces the first; the record's own uploaded flag is kept.
            rows.add(record.toJson(), record.getDate().getTime(), "", record.isUploaded());
        }
        return insertRecords(KIND_SAMPLE, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    // SleepRecord: one night of a device

    public synchronized List<SleepRecord> getSleepRecords(long startTime, long endTime) {
        List<SleepRecord> list = new ArrayList<SleepRecord>();
        for (JSONObject json : queryRecords(KIND_SLEEP, startTime, endTime)) {
            list.add(SleepRecord.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteSleepRecords(long startTime, long endTime) {
        deleteRecords(KIND_SLEEP, startTime, endTime);
    }

    public synchronized long insertSleepRecords(ArrayList<SleepRecord> records) {
        Rows rows = new Rows();
        for (SleepRecord record : records) {
            // Keyed by the record's time and source name; sleep rows are always stored as not
            // uploaded.
            rows.add(record.toJson(), record.getTimeMillis(), record.getSourceName(), false);
        }
        return insertRecords(KIND_SLEEP, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    // HeartRateRecord: a weight

    public synchronized List<HeartRateRecord> getHeartRateRecords(long startTime, long endTime) {
        List<HeartRateRecord> list = new ArrayList<HeartRateRecord>();
        for (JSONObject json : queryRecords(KIND_HEART_RATE, startTime, endTime)) {
            list.add(HeartRateRecord.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteHeartRateRecords(long startTime, long endTime) {
        deleteRecords(KIND_HEART_RATE, startTime, endTime);
    }

    public synchronized long insertHeartRateRecords(ArrayList<HeartRateRecord> records) {
        Rows rows = new Rows();
        for (HeartRateRecord record : records) {
            // The empty source allows one reading per timestamp, and the later write wins.
            rows.add(record.toJson(), record.getTimestamp().getTime(), "", record.isUploaded());
        }
        return insertRecords(KIND_HEART_RATE, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    // StepRecord: a mood and its comment

    public synchronized List<StepRecord> getStepRecords(long startTime, long endTime) {
        List<StepRecord> list = new ArrayList<StepRecord>();
        for (JSONObject json : queryRecords(KIND_STEP, startTime, endTime)) {
            list.add(StepRecord.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteStepRecords(long startTime, long endTime) {
        deleteRecords(KIND_STEP, startTime, endTime);
    }

    public synchronized long insertStepRecords(ArrayList<StepRecord> records) {
        Rows rows = new Rows();
        for (StepRecord record : records) {
            // Same scheme: one row per timestamp, keeping the record's uploaded flag.
            rows.add(record.toJson(), record.getTimestamp().getTime(), "", record.isUploaded());
        }
        return insertRecords(KIND_STEP, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    public synchronized int getStepRecordCount() {
        return countRecords(KIND_STEP);
    }

    // WorkoutRecord: a blood pressure reading

    public synchronized List<WorkoutRecord> getWorkoutRecords(long startTime, long endTime) {
        List<WorkoutRecord> list = new ArrayList<WorkoutRecord>();
        for (JSONObject json : queryRecords(KIND_WORKOUT, startTime, endTime)) {
            list.add(WorkoutRecord.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteWorkoutRecords(long startTime, long endTime) {
        deleteRecords(KIND_WORKOUT, startTime, endTime);
    }

    public synchronized long insertWorkoutRecords(ArrayList<WorkoutRecord> records) {
        Rows rows = new Rows();
        for (WorkoutRecord record : records) {
            rows.add(record.toJson(), record.getTimestamp().getTime(), "", record.isUploaded());
        }
        return insertRecords(KIND_WORKOUT, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    public synchronized int getWorkoutRecordCount() {
        return countRecords(KIND_WORKOUT);
    }

    // DetailRecord: a pulse reading

    public synchronized List<DetailRecord> getDetailRecords(long startTime, long endTime) {
        List<DetailRecord> list = new ArrayList<DetailRecord>();
        for (JSONObject json : queryRecords(KIND_DETAIL, startTime, endTime)) {
            list.add(DetailRecord.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteDetailRecords(long startTime, long endTime) {
        deleteRecords(KIND_DETAIL, startTime, endTime);
    }

    public synchronized long insertDetailRecords(ArrayList<DetailRecord> records) {
        Rows rows = new Rows();
        for (DetailRecord record : records) {
            // The source name is part of the key here, so readings at one instant from different
            // sources stay apart.
            rows.add(record.toJson(), record.getTimestamp().getTime(), record.getSourceName(), record.isUploaded());
        }
        return insertRecords(KIND_DETAIL, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    public synchronized int getDetailRecordCount() {
        return countRecords(KIND_DETAIL);
    }

    // IntervalRecord: an SpO2 reading

    public synchronized List<IntervalRecord> getIntervalRecords(long startTime, long endTime) {
        List<IntervalRecord> list = new ArrayList<IntervalRecord>();
        for (JSONObject json : queryRecords(KIND_INTERVAL, startTime, endTime)) {
            list.add(IntervalRecord.fromJson(json));
        }
        return list;
    }

    public synchronized void deleteIntervalRecords(long startTime, long endTime) {
        deleteRecords(KIND_INTERVAL, startTime, endTime);
    }

    public synchronized long insertIntervalRecords(ArrayList<IntervalRecord> records) {
        Rows rows = new Rows();
        for (IntervalRecord record : records) {
            // As with detail records, the time plus the source name identify a row.
            rows.add(record.toJson(), record.getTimestamp().getTime(), record.getSourceName(), record.isUploaded());
        }
        return insertRecords(KIND_INTERVAL, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    // ActivitySummary: a weight entered by the user, by its start time

    /** The summaries that start in the range (a mutable list). */
    public synchronized List<ActivitySummary> getActivitySummaries(long startTime, long endTime) {
        List<ActivitySummary> list = new ArrayList<ActivitySummary>();
        // The range is matched on start time, which saveActivitySummaries stores as the time
        // column.
        for (JSONObject json : queryRecords(KIND_SUMMARY, startTime, endTime)) {
            list.add(ActivitySummary.fromJson(json));
        }
        return list;
    }

    /** The latest summary that starts at or before the date, or null. */
    public synchronized ActivitySummary getActivitySummary(Date date) {
        JSONObject json = latestRecord(KIND_SUMMARY, date.getTime());
        return json == null ? null : ActivitySummary.fromJson(json);
    }

    /** Stores the summaries, each in place of one with the same start time. */
    public synchronized void saveActivitySummaries(ArrayList<ActivitySummary> summaries) {
        Rows rows = new Rows();
        for (ActivitySummary summary : summaries) {
            // Keyed by start time alone, so two summaries with the same start collapse into one,
            // and the later one in the list wins because rows are written in order. uploaded is
            // always stored as false, and the count of written rows is dropped.
            rows.add(summary.toJson(), summary.getStartTime().getTime(), "", false);
        }
        insertRecords(KIND_SUMMARY, rows.json, rows.times, rows.sources, rows.uploaded);
    }

    // ******************** Activities ******************** //

    private long putActivity(SQLiteDatabase db, ActivityModel model) {
        // id is the primary key, so the replace swaps the whole row; details merged earlier by
        // saveActivityDetailsJson are lost unless toExtendedJson writes them too.
        ContentValues values = new ContentValues();
        values.put("id", model.getActivityId());
        values.put("json", model.toExtendedJson().toString());
        return db.insertWithOnConflict("activities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the activities, each in place of one with the same id; returns how many. */
    public synchronized long insertActivities(ArrayList<ActivityModel> models) {
        SQLiteDatabase db = getWritableDatabase();
        // No transaction here: each activity is written on its own, and the count includes rows
        // that replaced earlier ones.
        long count = 0;
        for (ActivityModel model : models) {
            if (putActivity(db, model) != -1) {
                count++;
            }
        }
        return count;
    }

    public synchronized void saveActivity(ActivityModel model) {
        putActivity(getWritableDatabase(), model);
    }

    /**
     * Merges each item of the details array (an object with the activity's "id" and the detail
     * keys, e.g. "laps" and "pace") into the stored activity with that id.
     */
    public synchronized void saveActivityDetailsJson(JSONArray details) {
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < details.length(); i++) {
            JSONObject item = details.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // optInt gives 0 when id is missing or not a number, so such an item looks up activity
            // 0 and is skipped unless that row exists.
            String id = String.valueOf(item.optInt("id"));
            JSONObject stored = null;
            Cursor cursor = db.query("activities", new String[]{"json"}, "id = ?", new String[]{id}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    stored = new JSONObject(cursor.getString(0));
                }
            } catch (JSONException e) {
                // A stored row that is not JSON is treated as absent, and its item is skipped.
                stored = null;
            } finally {
                cursor.close();
            }
            if (stored == null) {
                // Details for an activity that is not stored yet are dropped, not kept for later.
                continue;
            }
            try {
                // The merge is top-level only: each key of the item replaces the stored value
                // whole, so a nested object or array overwrites the stored one instead of merging
                // into it.
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stored.put(key, item.get(key));
                }
            } catch (JSONException e) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("json", stored.toString());
            // Written back under the same id string it was read with; each item has its own query
            // and update, outside any transaction.
            db.update("activities", values, "id = ?", new String[]{id});
        }
    }

    /** All stored activities, the newest id first. */
    public synchronized List<ActivityModel> getActivities() {
        List<ActivityModel> list = new ArrayList<ActivityModel>();
        // Rows that fail to parse are skipped, so this list can be shorter than getActivityCount.
        Cursor cursor = getReadableDatabase().query("activities", new String[]{"json"}, null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                try {
                    list.add(ActivityModel.fromJson(new JSONObject(cursor.getString(0))));
                } catch (JSONException e) {
                    // A row that is not JSON is skipped.
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized int getActivityCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "activities");
    }

    /** The stored activity with the id, or null. */
    public synchronized ActivityModel getActivity(int id) {
        Cursor cursor = getReadableDatabase().query("activities", new String[]{"json"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return ActivityModel.fromJson(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            // Not JSON: no activity.
        } finally {
            cursor.close();
        }
        return null;
    }

    // ******************** Config and state ******************** //

    private String getEntry(String kind, String key) {
        // The primary key allows at most one row; null means either no row or a row whose value is
        // NULL.
        Cursor cursor = getReadableDatabase().query("entries", new String[]{"value"}, "kind = ? AND key = ?", new String[]{kind, key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private List<String> getEntries(String kind) {
        List<String> values = new ArrayList<String>();
        // Ordered by the implicit rowid, and putEntry's replace gives a rewritten entry a new
        // rowid, so saving A, then B, then A again lists B before A.
        Cursor cursor = getReadableDatabase().query("entries", new String[]{"value"}, "kind = ?", new String[]{kind}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    private void putEntry(String kind, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE deletes the old (kind, key) row and inserts this one, which keeps one
        // value per pair.
        getWritableDatabase().insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void removeEntry(String kind, String key) {
        getWritableDatabase().delete("entries", "kind = ? AND key = ?", new String[]{kind, key});
    }

    public synchronized List<EntityRecord> getEntityRecords() {
        List<EntityRecord> list = new ArrayList<EntityRecord>();
        // Values that are not JSON are left out; the order is the rowid order from getEntries.
        for (String value : getEntries(ENTRY_CONFIG)) {
            try {
                list.add(EntityRecord.fromJson(new JSONObject(value)));
            } catch (JSONException e) {
                // Skipped.
            }
        }
        return list;
    }

    /** The config record with the id, or null. */
    public synchronized EntityRecord getEntityRecord(String id) {
        // Looks up by the same key that saveConfig writes, the record's getId().
        String value = getEntry(ENTRY_CONFIG, id);
        try {
            return value == null ? null : EntityRecord.fromJson(new JSONObject(value));
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized List<SubEntityRecord> getSubEntityRecords() {
        List<SubEntityRecord> list = new ArrayList<SubEntityRecord>();
        // Same scheme as getEntityRecords but under the state kind, so a state and a config with
        // the same id never clash.
        for (String value : getEntries(ENTRY_STATE)) {
            try {
                list.add(SubEntityRecord.fromJson(new JSONObject(value)));
            } catch (JSONException e) {
                // Skipped.
            }
        }
        return list;
    }

    /** The state record with the id, or null. */
    public synchronized SubEntityRecord getSubEntityRecord(String id) {
        String value = getEntry(ENTRY_STATE, id);
        try {
            return value == null ? null : SubEntityRecord.fromJson(new JSONObject(value));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the config record under its id. */
    public synchronized void saveConfig(EntityRecord config) {
        // Keyed by getId(), so a second record with the same id replaces the first and moves to
        // the end of the getEntityRecords order.
        putEntry(ENTRY_CONFIG, config.getId(), config.toJson().toString());
    }

    public synchronized void removeConfig(String id) {
        removeEntry(ENTRY_CONFIG, id);
    }

    /** Stores the state record under its id. */
    public synchronized void saveState(SubEntityRecord state) {
        // Same replace rule as saveConfig, in the state kind.
        putEntry(ENTRY_STATE, state.getId(), state.toJson().toString());
    }

    public synchronized void removeState(String id) {
        removeEntry(ENTRY_STATE, id);
    }
}
