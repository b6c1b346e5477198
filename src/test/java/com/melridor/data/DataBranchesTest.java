/*
 * Checks edge rules of the local data paths: which sleep rows belong to a day, the goal
 * placeholder when none is stored, and the error codes for an unserved target or an empty write.
 * The helpers sleepOf, goalsOf and firmwareOf are package-visible and also used by
 * LocalDataJobsTest. They collect results synchronously, so they return only what a callback
 * delivered before the call returned.
 */
package com.melridor.data;

import android.content.Context;

import com.melridor.account.DeviceInfo;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.SampleRecord;
import com.melridor.account.SleepRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataRepository.DataSource;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.DataSyncManager.SyncTarget;
import com.melridor.cloud.callback.CommentListeners;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.melridor.data.LocalDataJobsTest.at;
import static com.melridor.data.LocalDataJobsTest.listOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the local jobs rest on: the 21:00 sleep windows, the goal-10000 placeholder, 612 for a
 * target a call does not serve, 616 when nothing is written.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBranchesTest {

    /**
     * Each test instance gets its own repository and sync manager, and the data lives in the
     * application context's database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataRepository repository = new DataRepository();
    private final DataSyncManager syncManager = new DataSyncManager();

    /**
     * Collects the Database sleep rows for the day that holds the given date. Errors are ignored,
     * so a failed read returns an empty list.
     */
    static List<SleepRecord> sleepOf(DataRepository repository, Context context, Date day) {
        final List<SleepRecord> read = new ArrayList<SleepRecord>();
        repository.getSleepRecords(context, DataSource.Database, 0, day, new DataCallbacks.SleepListener() {
            @Override
            public void onSuccess(List<SleepRecord> records) {
                read.addAll(records);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        return read;
    }

    /**
     * Collects the Database goal rows for the given day the same way; an error also yields an
     * empty list.
     */
    static List<SampleRecord> goalsOf(DataRepository repository, Context context, Date day) {
        final List<SampleRecord> read = new ArrayList<SampleRecord>();
        repository.getSampleRecords(context, DataSource.Database, 0, day, new DataCallbacks.SyncProgressCallback() {
            @Override
            public void onSuccess(List<SampleRecord> records) {
                read.addAll(records);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        return read;
    }

    /**
     * Reads firmwareVersion from the device's JSON text. optString gives "" when the key is
     * absent; an exception while parsing gives null.
     */
    static String firmwareOf(DeviceInfo device) {
        try {
            return new JSONObject(device.getDeviceJson()).optString("firmwareVersion");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A sleep record that carries only its date, which is what the day window is tested on.
     */
    private static SleepRecord night(Date date) {
        SleepRecord record = new SleepRecord();
        record.setDate(date);
        return record;
    }

    // A day's sleep runs from 21:00 of the day before to 21:00 of the day.
    @Test
    public void sleepOfADayRunsFrom21OfTheDayBefore() {
        Date inside = at(2024, 3, 4, 21, 30);
        // Against the window for 5 March, 21:00 on the 4th to 21:00 on the 5th, 20:30 on the 4th
        // is too early, 21:30 on the 4th is inside and 21:30 on the 5th is too late.
        syncManager.uploadSleepData(context, SyncTarget.Database,
                listOf(night(at(2024, 3, 4, 20, 30)), night(inside), night(at(2024, 3, 5, 21, 30))),
                new LocalDataJobsTest.Outcome());

        List<SleepRecord> read = sleepOf(repository, context, at(2024, 3, 5, 9, 0));

        assertEquals(1, read.size());
        assertEquals(inside.getTime(), read.get(0).getTimeMillis());
    }

    // With no goal stored, the day gets a goal of 10000.
    @Test
    public void dayWithoutGoalGets10000() {
        // Nothing is written in this test beforehand, so the single row returned is the
        // placeholder.
        List<SampleRecord> goals = goalsOf(repository, context, at(2024, 3, 5, 9, 0));

        assertEquals(1, goals.size());
        assertEquals(10000, goals.get(0).getGoal());
    }

    // Team calls serve only the Cloud: the Database target answers 612.
    @Test
    public void teamCallWithDatabaseTargetAnswers612() {
        // An array holds the code because the anonymous callback can only change a final
        // reference; it stays 0 if onError never runs.
        final int[] code = {0};
        syncManager.createTeam(context, SyncTarget.Database, "Walkers", new CommentListeners.GroupRequestCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(int errorCode, String message) {
                code[0] = errorCode;
            }
        });

        // The code is read right after the call, so the 612 must arrive synchronously on the
        // caller's thread.
        assertEquals(612, code[0]);
    }

    // A local write that stores no row answers 616 with the row count.
    @Test
    public void localWriteOfNothingAnswers616() {
        LocalDataJobsTest.Outcome outcome = new LocalDataJobsTest.Outcome();
        // An empty list writes zero rows, which yields 616 with the affected-row count in the
        // message.
        syncManager.uploadWeightData(context, SyncTarget.Database, new ArrayList<HeartRateRecord>(), outcome);

        assertTrue(!outcome.success);
        assertEquals(616, outcome.code);
        assertEquals("Affect row : 0", outcome.message);
    }
}
