/*
 * Checks the local-database read and write paths end to end: each test writes through
 * DataSyncManager with the Database target, or straight through DatabaseHelper, then reads back
 * through DataRepository. Because these calls answer on the caller's thread, results are captured
 * in fields, arrays or lists and asserted immediately without waiting. The shared helpers at,
 * Outcome, listOf and device are package-visible and also used by DataBranchesTest. The last test
 * is the exception: it points the Cloud path at a one-shot local socket server and waits on a
 * latch.
 */
package com.melridor.data;

import android.content.Context;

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
import com.melridor.account.WorkoutRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataRepository.DataSource;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.DataSyncManager.SyncTarget;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.contract.ContractHelper;
import com.melridor.database.DatabaseHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local-database jobs (L1–L11) and the Database side of DataSyncManager's writes (C3–C11, H16,
 * F8, N20), through DataRepository and DataSyncManager as the screens call them. Database reads
 * and writes answer on the caller's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataJobsTest {

    /**
     * Fresh objects per test instance; the persistent state is the database and shared preferences
     * of the Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataRepository repository = new DataRepository();
    private final DataSyncManager syncManager = new DataSyncManager();

    /**
     * Builds a local-time date with seconds and milliseconds at zero, because clear() runs first,
     * so equal arguments always give equal dates. The month is 1-based and shifted to Calendar's
     * 0-based field; at(2024, 3, 5, 9, 0) is 5 March 2024 09:00:00.000.
     */
    static Date at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    /** Records the outcome of a write. */
    static class Outcome implements CommentListeners.CloudSyncCallback {
        boolean success;
        int code;
        String message;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    @SafeVarargs
    static <T> ArrayList<T> listOf(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * A device with only name, MAC address and update time, which are the fields the device tests
     * look at.
     */
    static DeviceInfo device(String name, String mac, Date updatedAt) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(name);
        device.setMacAddress(mac);
        device.setUpdatedAt(updatedAt);
        return device;
    }

    /**
     * Fails unless the write reported success; the failure text carries the error code and
     * message.
     */
    private static void store(Outcome outcome) {
        assertTrue("error " + outcome.code + " " + outcome.message, outcome.success);
    }

    // L1: one device per name, the newest updatedAt wins.
    @Test
    public void devicesComeOnePerNameNewestFirst() {
        Outcome outcome = new Outcome();
        // Two rows share the name MelriDor_CAREX. The one updated on 5 March with AA:05 is newer
        // than the one from 1 March with AA:01.
        syncManager.uploadDevices(context, SyncTarget.Database, listOf(
                device("MelriDor_CAREX", "AA:01", at(2024, 3, 1, 9, 0)),
                device("MelriDor_CAREX", "AA:05", at(2024, 3, 5, 9, 0)),
                device("GoWatch790", "BB:01", at(2024, 3, 2, 9, 0))), outcome);
        store(outcome);

        List<DeviceInfo> devices = repository.getDevices(context);

        // Three rows under two names collapse to two devices.
        assertEquals(2, devices.size());
        for (DeviceInfo device : devices) {
            if (device.getDeviceName().equals("MelriDor_CAREX")) {
                assertEquals("AA:05", device.getMacAddress());
            }
        }
    }

    // L2 (and M7's local save): the user settings row; none stored -> null.
    @Test
    public void userSettingsAreStoredAndReadBack() {
        // Before any settings are saved, the read gives null rather than an empty object.
        assertNull(repository.getLocalDeviceInfo2(context));
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setUnit("imperial");
        profile.setHeight(180f);
        Outcome outcome = new Outcome();
        syncManager.uploadProfile(context, SyncTarget.Database, profile, outcome);
        store(outcome);

        // Saving the same object again with a new height must update the stored row, and the count
        // below shows no second row is added.
        profile.setHeight(181f);
        syncManager.uploadProfile(context, SyncTarget.Database, profile, new Outcome());

        DeviceInfo2 stored = repository.getLocalDeviceInfo2(context);
        assertEquals("imperial", stored.getUnit());
        assertEquals(181f, stored.getHeight(), 0.01f);
        assertEquals(1, ContractHelper.getInstance(context).getDeviceInfo2List().size());
    }

    // L3 and C11 (Database): stored activities are loaded by id; an unknown id gives null.
    @Test
    public void activitiesStoredLocallyAreLoadedById() {
        ActivityModel first = new ActivityModel();
        first.setActivityId(11);
        ActivityModel second = new ActivityModel();
        second.setActivityId(42);
        second.setTitle("Morning run");
        // A one-element array captures the result, because the anonymous callback can only change
        // a final reference.
        final int[] completedId = {0};
        syncManager.uploadActivities(context, SyncTarget.Database, listOf(first, second),
                new com.melridor.bluetooth.common.callback.DataCallbacks() {
                    @Override
                    public void onComplete(int result, JSONArray response) {
                        completedId[0] = result;
                    }

                    @Override
                    public void onError(int code, String message) {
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
                });

        // 42 is both the last and the larger of the two ids, so this assertion does not tell which
        // of those the result reports.
        assertEquals(42, completedId[0]);
        assertEquals("Morning run", repository.loadActivity(context, 42).getTitle());
        // Id 7 was never stored, so the lookup returns null instead of throwing.
        assertNull(repository.loadActivity(context, 7));
    }

    // C3 and L4: a weight saved locally is read back for its day.
    @Test
    public void weightSavedLocallyIsReadForItsDay() {
        HeartRateRecord weight = new HeartRateRecord();
        weight.setTimestamp(at(2024, 3, 5, 8, 0));
        weight.setWeight(70.5f);
        Outcome outcome = new Outcome();
        syncManager.uploadWeightData(context, SyncTarget.Database, listOf(weight), outcome);
        store(outcome);

        final List<HeartRateRecord> read = new ArrayList<HeartRateRecord>();
        // The query time is 12:00 on the same day as the 08:00 weight, so the lookup goes by day,
        // not by exact time.
        repository.getHeartRateRecords(context, DataSource.Database, 0, at(2024, 3, 5, 12, 0), new DataCallbacks.WeightListener() {
            @Override
            public void onSuccess(List<HeartRateRecord> records) {
                read.addAll(records);
            }

            @Override
            public void onError(int code, String message) {
            }
        });

        assertEquals(1, read.size());
        assertEquals(70.5f, read.get(0).getWeight(), 0.01f);
    }

    // C4 and L4: step points saved locally are read back for the days asked.
    @Test
    public void stepsSavedLocallyAreReadForTheDays() {
        StepRecord2 monday = new StepRecord2();
        monday.setTimestamp(at(2024, 3, 4, 0, 0));
        monday.setSteps(4000);
        monday.setSourceName("MelriDor_CAREX");
        StepRecord2 tuesday = new StepRecord2();
        tuesday.setTimestamp(at(2024, 3, 5, 0, 0));
        tuesday.setSteps(6500);
        tuesday.setSourceName("MelriDor_CAREX");
        Outcome outcome = new Outcome();
        syncManager.uploadSummaries(context, SyncTarget.Database, listOf(monday, tuesday), outcome);
        store(outcome);

        final List<StepRecord2> read = new ArrayList<StepRecord2>();
        // Asking for 5 March at 18:00 returns only the Tuesday point (6500), not Monday's 4000.
        repository.getStepRecord2s(context, DataSource.Database, 0, at(2024, 3, 5, 18, 0), new DataCallbacks.StepListener() {
            @Override
            public void onSuccess(List<StepRecord2> records) {
                read.addAll(records);
            }

            @Override
            public void onError(int code, String message) {
            }
        });

        assertEquals(1, read.size());
        assertEquals(6500, read.get(0).getSteps());
    }

    // C5 and L4: a night saved locally is read for the day it ends on.
    @Test
    public void sleepSavedLocallyIsReadForItsNight() {
        SleepRecord night = new SleepRecord();
        // 23:00 on 4 March lies in the window from 21:00 on the 4th to 21:00 on the 5th, so the
        // night belongs to 5 March.
        night.setDate(at(2024, 3, 4, 23, 0));
        night.setDeepSleep(3600000L);
        Outcome outcome = new Outcome();
        syncManager.uploadSleepData(context, SyncTarget.Database, listOf(night), outcome);
        store(outcome);

        List<SleepRecord> read = DataBranchesTest.sleepOf(repository, context, at(2024, 3, 5, 10, 0));

        assertEquals(1, read.size());
        assertEquals(3600000L, read.get(0).getDeepSleep());
    }

    // C6 and L4/L6: pulse, SpO2 and blood-pressure readings saved locally are read and counted.
    @Test
    public void pulseSpo2AndBloodPressureSavedLocallyAreRead() {
        // One time is shared by all three readings so that a single day query finds each of them.
        Date time = at(2024, 3, 5, 7, 30);
        DetailRecord pulse = new DetailRecord();
        pulse.setTimestamp(time);
        pulse.setPulse(72);
        IntervalRecord spo2 = new IntervalRecord();
        spo2.setTimestamp(time);
        spo2.setSpo2(97);
        WorkoutRecord pressure = new WorkoutRecord();
        pressure.setTimestamp(time);
        pressure.setSystolic(120);
        Outcome pulseOutcome = new Outcome();
        Outcome spo2Outcome = new Outcome();
        Outcome pressureOutcome = new Outcome();
        syncManager.uploadPulseData(context, SyncTarget.Database, listOf(pulse), pulseOutcome);
        syncManager.uploadSpo2Data(context, SyncTarget.Database, listOf(spo2), spo2Outcome);
        syncManager.uploadBpData(context, SyncTarget.Database, listOf(pressure), pressureOutcome);
        store(pulseOutcome);
        store(spo2Outcome);
        store(pressureOutcome);

        final List<Object> read = new ArrayList<Object>();
        Date day = at(2024, 3, 5, 20, 0);
        // Each read appends the first row's field in call order, so the expected list 72, 97, 120
        // also shows that the three callbacks ran synchronously, one after another.
        repository.getDetailRecords(context, DataSource.Database, 0, day, new DataCallbacks.DetailsCallback() {
            @Override
            public void onSuccess(List<DetailRecord> records) {
                read.add(records.get(0).getPulse());
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        repository.getIntervalRecords(context, DataSource.Database, 0, day, new DataCallbacks.IntervalsCallback() {
            @Override
            public void onSuccess(List<IntervalRecord> records) {
                read.add(records.get(0).getSpo2());
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        repository.getWorkoutRecords(context, DataSource.Database, 0, day, new DataCallbacks.WorkoutsCallback() {
            @Override
            public void onSuccess(List<WorkoutRecord> records) {
                read.add(records.get(0).getSystolic());
            }

            @Override
            public void onError(int code, String message) {
            }
        });

        assertEquals(Arrays.<Object>asList(72, 97, 120), read);
        // Pulse and blood-pressure rows are counted; the SpO2 row's count is not checked here.
        assertEquals(1, repository.getDetailRecordCount(context));
        assertEquals(1, repository.getWorkoutRecordCount(context));
    }

    // C7 and L4: a step goal saved locally is the goal of its day.
    @Test
    public void goalSavedLocallyIsTheGoalOfItsDay() {
        SampleRecord goal = new SampleRecord();
        // The goal is dated midnight and read with 15:00 of the same day, so the day, not the
        // hour, picks it.
        goal.setDate(at(2024, 3, 5, 0, 0));
        goal.setGoal(12000);
        Outcome outcome = new Outcome();
        syncManager.uploadStepGoals(context, SyncTarget.Database, listOf(goal), outcome);
        store(outcome);

        List<SampleRecord> read = DataBranchesTest.goalsOf(repository, context, at(2024, 3, 5, 15, 0));

        assertEquals(1, read.size());
        assertEquals(12000, read.get(0).getGoal());
    }

    // H16 and C8 (Database): today's mood and comment are saved and read back as the latest.
    @Test
    public void moodSavedLocallyIsTheLatestOfToday() {
        // No timestamp is set, and the read below asks for today, so the test expects an unset
        // time to land on the current day.
        StepRecord mood = new StepRecord();
        mood.setMood("okay");
        mood.setComment("tired");
        Outcome outcome = new Outcome();
        syncManager.uploadMoodData(context, SyncTarget.Database, listOf(mood), outcome);
        store(outcome);

        final List<StepRecord> read = new ArrayList<StepRecord>();
        repository.getStepRecords(context, DataSource.Database, 0, new Date(), new DataCallbacks.StepsCallback() {
            @Override
            public void onSuccess(List<StepRecord> records) {
                read.addAll(records);
            }

            @Override
            public void onError(int code, String message) {
            }
        });

        // The last row in the returned list is taken as the latest of the day.
        StepRecord latest = read.get(read.size() - 1);
        assertEquals("okay", latest.getMood());
        assertEquals("tired", latest.getComment());
    }

    // L6: the mood rows are counted.
    @Test
    public void moodRowsAreCounted() {
        // Hours 8, 9 and 10 give three separate writes with distinct times.
        for (int hour = 8; hour < 11; hour++) {
            StepRecord mood = new StepRecord();
            mood.setTimestamp(at(2024, 3, 5, hour, 0));
            mood.setMood("bad");
            syncManager.uploadMoodData(context, SyncTarget.Database, listOf(mood), new Outcome());
        }

        // Three rows are counted, so each write adds a row and none replaces an earlier one.
        assertEquals(3, repository.getStepRecordCount(context));
    }

    // C9 (Database): the stored device list is replaced by the given one.
    @Test
    public void uploadedDeviceListReplacesTheLocalOne() {
        // A device written directly through DatabaseHelper must be gone after the upload, showing
        // that the upload replaces the table rather than merging into it.
        ContractHelper.getInstance(context).updateDevice(device("MelriDor_CARE", "CC:01", new Date()), "CC:01");
        Outcome outcome = new Outcome();
        syncManager.uploadDevices(context, SyncTarget.Database, listOf(device("MelriDor_CAREXe", "DD:01", new Date())), outcome);
        store(outcome);

        List<DeviceInfo> devices = repository.getDevices(context);
        assertEquals(1, devices.size());
        assertEquals("MelriDor_CAREXe", devices.get(0).getDeviceName());
    }

    // C10 (Database): removed devices leave the local table.
    @Test
    public void removedDevicesLeaveTheLocalTable() {
        DeviceInfo kept = device("GoWatch790", "EE:01", new Date());
        DeviceInfo removed = device("MelriDor_CAREXu", "EE:02", new Date());
        // The first upload's outcome is not checked; only the removal's outcome is asserted.
        syncManager.uploadDevices(context, SyncTarget.Database, listOf(kept, removed), new Outcome());
        Outcome outcome = new Outcome();
        syncManager.removeDevices(context, SyncTarget.Database, listOf(removed), outcome);
        store(outcome);

        // Presence is checked by device name although the rows were written with MAC addresses.
        assertTrue(ContractHelper.getInstance(context).hasDevice("GoWatch790"));
        assertTrue(!ContractHelper.getInstance(context).hasDevice("MelriDor_CAREXu"));
    }

    // F8, L8 and L5: a weight picked on the scale page is stored as a summary and read for today.
    @Test
    public void pickedWeightIsStoredAsTodaysSummary() {
        // The record is placed one second in the past, so it falls before the time passed to
        // getActivitySummaries below.
        Date recordDate = ContractHelper.addTime(new Date(), Calendar.SECOND, -1);
        ActivitySummary summary = new ActivitySummary();
        summary.setStartTime(recordDate);
        summary.setEndTime(recordDate);
        summary.setWeight(65.5f);
        syncManager.saveActivitySummaries(context, listOf(summary));

        List<ActivitySummary> summaries = repository.getActivitySummaries(context, 0, new Date());

        assertEquals(1, summaries.size());
        assertEquals(65.5f, summaries.get(0).getWeight(), 0.01f);
    }

    // L7 and N20: config records (the medicine list) are saved, read and removed by name.
    @Test
    public void medicineConfigIsSavedAndRemovedByName() {
        // Each record's id and value are both the medicine name, and removal below goes by that
        // id.
        for (String name : new String[]{"Aspirin", "VitC"}) {
            EntityRecord record = new EntityRecord();
            record.setId(name);
            record.setValue(name);
            syncManager.saveConfig(context, record);
        }
        assertNotNull(repository.getEntityRecord(context, "Aspirin"));

        syncManager.removeConfig(context, "Aspirin");

        assertNull(repository.getEntityRecord(context, "Aspirin"));
        // After removing Aspirin, only VitC is left.
        assertEquals(1, repository.getEntityRecords(context).size());
    }

    // L9: a connection writes its device row by MAC address and deletes by MAC address.
    @Test
    public void connectionUpdatesItsDeviceRowByMac() {
        DatabaseHelper database = ContractHelper.getInstance(context);
        DeviceInfo device = device("MelriDor_CAREX", "FF:01", new Date());
        // Both writes use the same MAC, so the second one updates the row instead of adding one,
        // as the count of 1 shows.
        database.updateDevice(device, "FF:01");
        device.setDeviceJson("{\"firmwareVersion\":\"2.02.01\"}");
        database.updateDevice(device, "FF:01");

        assertEquals(1, database.getDevices().size());
        // The device is read back by name and its stored JSON now carries the firmware version
        // from the second write.
        assertEquals("2.02.01", DataBranchesTest.firmwareOf(database.getDeviceInfo("MelriDor_CAREX")));

        // Deletion goes by MAC, and the check afterwards goes by name.
        database.deleteDevice("FF:01");
        assertTrue(!database.hasDevice("MelriDor_CAREX"));
    }

    // L10: rankings read from the Database are empty text.
    @Test
    public void rankingFromDatabaseIsEmpty() {
        final String[] ranking = {null};
        // The Database source answers with empty text rather than an error. ranking starts as
        // null, so null would mean the callback never ran.
        repository.getRanking(context, DataSource.Database, "week", "current", "2024-03-05 00:00:00", 1, -1,
                new DataCallbacks.RankingDataCallback() {
                    @Override
                    public void onSuccess(String json) {
                        ranking[0] = json;
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });

        assertEquals("", ranking[0]);
    }

    // L11: the stored gid ("CurrentAccount"/"gid") is the user id of every cloud call.
    @Test
    public void cloudCallsUseTheStoredGid() throws Exception {
        // Port 0 lets the system pick a free port. The socket is bound to loopback with a backlog
        // of 1, since only one request is expected.
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Pointing BaseUrl at the local socket sends this Cloud call to the thread below.
        context.getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", "http://127.0.0.1:" + server.getLocalPort() + "/").commit();
        // The gid 1234 stored here must show up in the request path checked at the end.
        context.getSharedPreferences("CurrentAccount", 0).edit().putString("gid", "1234").putString("AuthToken", "t=1").commit();
        final String[] requestLine = {null};
        final long weighed = at(2024, 3, 5, 10, 0).getTime();
        // Serves exactly one request. It keeps the request line, skips the headers, and answers
        // with one weight dated inside the asked day. Content-Length and Connection: close tell
        // the client where the body ends.
        Thread answer = new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    requestLine[0] = in.readLine();
                    String line;
                    // Headers end at the first empty line, or at end of stream if the client
                    // closes early.
                    while ((line = in.readLine()) != null && line.length() > 0) {
                        // Headers are not needed.
                    }
                    byte[] body = ("[{\"timestamp\":" + weighed + ",\"weight\":70}]").getBytes("UTF-8");
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    out.write(body);
                    out.close();
                    socket.close();
                } catch (Exception e) {
                    // The request times out in the test.
                }
            }
        };
        answer.start();
        // Unlike the Database reads, the Cloud path answers asynchronously, so the test waits on a
        // latch. Both callbacks count it down, so an error does not block the full 20 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        final List<HeartRateRecord> read = new ArrayList<HeartRateRecord>();

        repository.getHeartRateRecordsBetween(context, DataSource.Cloud, at(2024, 3, 5, 0, 0).getTime(), at(2024, 3, 5, 23, 0).getTime(),
                new DataCallbacks.WeightListener() {
                    @Override
                    public void onSuccess(List<HeartRateRecord> records) {
                        read.addAll(records);
                        done.countDown();
                    }

                    @Override
                    public void onError(int code, String message) {
                        done.countDown();
                    }
                });

        assertTrue(done.await(20, TimeUnit.SECONDS));
        server.close();
        // The path uses the fit API prefix v20160311 followed by the stored gid, not the runApp
        // prefix of the workout calls.
        assertTrue(requestLine[0], requestLine[0].startsWith("GET /v20160311/fit/1234/weightData?"));
        assertEquals(1, read.size());
    }
}
