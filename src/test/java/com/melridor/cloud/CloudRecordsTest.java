/*
 * Round-trips health records, devices, the profile and avatar, a QQ login and raw JSON through the
 * cloud. Each test uploads with DataSyncManager to the Cloud target, then inspects what the
 * in-process server received and what the local database holds. Many then clear the database and
 * read back with DataRepository from the Cloud source, so the values can only have come from the
 * server. All dates come from at(), which builds fixed times in March 2024, so read ranges and
 * query strings are predictable. The tests pin down which uploads are kept and flagged locally,
 * which are not kept, that a Cloud read replaces the local range, and how the night window is
 * derived from a query point.
 */
package com.melridor.cloud;

import com.melridor.account.DetailRecord;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.SampleRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.account.WorkoutRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository.DataSource;
import com.melridor.bluetooth.pairing.DataSyncManager.SyncTarget;
import com.melridor.cloud.callback.CommentListeners.CloudSyncCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The health records, devices, profile and raw JSON through DataSyncManager (Cloud target) and
 * back through DataRepository (Cloud source): C2–C10, C14, C18, C19, C25, H6 (the night windows).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRecordsTest extends CloudTestBase {

    /**
     * The end of the read ranges below, 23:00 on the 5th, so records at 07:30 to 09:00 that day
     * fall inside them.
     */
    private final Date evening = at(5, 23, 0);

    /**
     * Builds a one-row step summary; the source name set here is expected back in the nested
     * upload body.
     */
    private static StepRecord2 steps(Date time, int count) {
        StepRecord2 record = new StepRecord2();
        record.setTimestamp(time);
        record.setSteps(count);
        record.setSourceName("MelriDor_CAREX");
        return record;
    }

    // C3, C7, C8 and C18: weight, goal and mood go up, are stored flagged, and come back from the server.
    @Test
    public void weightGoalAndMoodGoUpAndComeBack() throws Exception {
        HeartRateRecord weight = new HeartRateRecord();
        weight.setTimestamp(at(5, 8, 0));
        weight.setWeight(70.5f);
        SampleRecord goal = new SampleRecord();
        goal.setDate(at(5, 0, 0));
        goal.setGoal(12000);
        StepRecord mood = new StepRecord();
        mood.setTimestamp(at(5, 9, 0));
        mood.setMood("okay");

        // Each upload awaits its own callback before the next starts, so the server bodies and
        // database rows checked below are settled.
        success(CloudSyncCallback.class, cb -> syncManager.uploadWeightData(context, SyncTarget.Cloud, listOf(weight), cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadStepGoals(context, SyncTarget.Cloud, listOf(goal), cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadMoodData(context, SyncTarget.Cloud, listOf(mood), cb));

        // The weight upload sends one record in its inputdata array, while the step goal goes by
        // PUT to its own path with the goal inside inputdata.
        assertEquals(1, new JSONObject(server.lastBody("weightData")).getJSONArray("inputdata").length());
        assertEquals(12000, new JSONObject(server.lastBody("PUT /v20140704/fit/" + gid + "/care/activity/stepGoals"))
                .getJSONArray("inputdata").getJSONObject(0).getInt("goal"));
        // Uploaded weight and mood rows are kept locally and flagged as uploaded; the goal is only
        // checked for being stored.
        assertTrue(db().getHeartRateRecords(0, Long.MAX_VALUE).get(0).isUploaded());
        assertEquals(1, db().getSampleRecords(0, Long.MAX_VALUE).size());
        assertTrue(db().getStepRecords(0, Long.MAX_VALUE).get(0).isUploaded());

        // Emptying the database first means every value read back below must have come from the
        // server.
        db().clearAll();
        List<HeartRateRecord> weights = success(DataCallbacks.WeightListener.class,
                cb -> repository.getHeartRateRecords(context, DataSource.Cloud, 1, evening, cb));
        List<SampleRecord> goals = success(DataCallbacks.SyncProgressCallback.class,
                cb -> repository.getSampleRecords(context, DataSource.Cloud, 0, evening, cb));
        List<StepRecord> moods = success(DataCallbacks.StepsCallback.class,
                cb -> repository.getStepRecords(context, DataSource.Cloud, 0, evening, cb));

        // Weight is a float, so it is compared within 0.01.
        assertEquals(70.5f, weights.get(0).getWeight(), 0.01f);
        assertEquals(12000, goals.get(0).getGoal());
        assertEquals("okay", moods.get(0).getMood());
    }

    // C6 and C18: pulse, SpO2 and blood pressure each go to their own path and come back.
    @Test
    public void pulseSpo2AndPressureGoToTheirOwnPaths() {
        Date time = at(5, 7, 30);
        DetailRecord pulse = new DetailRecord();
        pulse.setTimestamp(time);
        pulse.setPulse(72);
        IntervalRecord spo2 = new IntervalRecord();
        spo2.setTimestamp(time);
        spo2.setSpo2(97);
        WorkoutRecord pressure = new WorkoutRecord();
        pressure.setTimestamp(time);
        pressure.setSystolic(120);

        // Each kind lands in its own server collection, named by the second argument of
        // server.records.
        success(CloudSyncCallback.class, cb -> syncManager.uploadPulseData(context, SyncTarget.Cloud, listOf(pulse), cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadSpo2Data(context, SyncTarget.Cloud, listOf(spo2), cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadBpData(context, SyncTarget.Cloud, listOf(pressure), cb));

        assertEquals(72, server.records(gid, "pulse").get(0).optInt("pulse"));
        assertEquals(97, server.records(gid, "spo2").get(0).optInt("spo2"));
        assertEquals(120, server.records(gid, "bp").get(0).optInt("systolic"));
        // After a successful upload all three local rows are flagged as uploaded.
        assertTrue(db().getDetailRecords(0, Long.MAX_VALUE).get(0).isUploaded());
        assertTrue(db().getIntervalRecords(0, Long.MAX_VALUE).get(0).isUploaded());
        assertTrue(db().getWorkoutRecords(0, Long.MAX_VALUE).get(0).isUploaded());

        db().clearAll();
        List<DetailRecord> pulses = success(DataCallbacks.DetailsCallback.class,
                cb -> repository.getDetailRecords(context, DataSource.Cloud, 0, evening, cb));
        List<IntervalRecord> spo2s = success(DataCallbacks.IntervalsCallback.class,
                cb -> repository.getIntervalRecords(context, DataSource.Cloud, 0, evening, cb));
        List<WorkoutRecord> pressures = success(DataCallbacks.WorkoutsCallback.class,
                cb -> repository.getWorkoutRecords(context, DataSource.Cloud, 0, evening, cb));

        assertEquals(72, pulses.get(0).getPulse());
        assertEquals(97, spo2s.get(0).getSpo2());
        assertEquals(120, pressures.get(0).getSystolic());
    }

    // C4, C5 and H6/C18: steps and sleep go up nested under the numeric gid and are not stored
    // locally; an empty list is 609; the night comes back from 21:00:01 to 21:00:00.
    @Test
    public void stepsAndSleepGoNestedAndTheNightComesBack() throws Exception {
        // A night starting 23:00 on the 4th, with one hour of deep sleep (3,600,000 ms).
        SleepRecord night = new SleepRecord();
        night.setDate(at(4, 23, 0));
        night.setDeepSleep(3600000L);

        success(CloudSyncCallback.class, cb -> syncManager.uploadSummaries(context, SyncTarget.Cloud, listOf(steps(at(5, 9, 0), 6500)), cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadSleepData(context, SyncTarget.Cloud, listOf(night), cb));

        // Steps go up under inputData with a capital D, one entry per summary, carrying the gid as
        // a number, memberID 1, the source name and the samples nested in a data array.
        JSONObject entry = new JSONObject(server.lastBody("care/activity")).getJSONArray("inputData").getJSONObject(0);
        assertEquals(gid, entry.get("gid"));
        assertEquals(1, entry.get("memberID"));
        assertEquals("MelriDor_CAREX", entry.get("sourceName"));
        assertEquals(6500, entry.getJSONArray("data").getJSONObject(0).getInt("steps"));
        assertEquals(gid, new JSONObject(server.lastBody("care/sleep")).getJSONArray("inputData").getJSONObject(0).get("gid"));
        // Unlike weight or mood, neither steps nor sleep are kept in the local database after a
        // Cloud upload.
        assertTrue(db().getStepRecord2s(0, Long.MAX_VALUE).isEmpty());
        assertTrue(db().getSleepRecords(0, Long.MAX_VALUE).isEmpty());
        // An upload with an empty list answers 609 as the first callback argument and sends
        // nothing.
        assertEquals(609, call(CloudSyncCallback.class,
                cb -> syncManager.uploadSummaries(context, SyncTarget.Cloud, listOf(new StepRecord2[0]), cb)).args[0]);

        // 20:59 plus 59 s gives 20:59:59 on the 5th, one second before the 21:00 boundary.
        Date queryPoint = new Date(at(5, 20, 59).getTime() + 59000);
        success(DataCallbacks.SleepListener.class, cb -> repository.getSleepRecords(context, DataSource.Cloud, 1, queryPoint, cb));
        List<String> requests = server.requests();
        // From that point the window runs from 21:00:01 on the 4th to 21:00:00 on the 5th; in the
        // query the spaces are form-encoded as + and the colons as %3A.
        assertTrue(requests.get(requests.size() - 1).endsWith("/care/sleep?startTime=2024-03-04+21%3A00%3A01&endTime=2024-03-05+21%3A00%3A00"));
        // The Cloud read stored the night locally, so a Database read over the same window finds
        // its deep sleep.
        List<SleepRecord> stored = success(DataCallbacks.SleepListener.class,
                cb -> repository.getSleepRecords(context, DataSource.Database, 0, queryPoint, cb));
        assertEquals(3600000L, stored.get(0).getDeepSleep());
    }

    // C18: a Cloud read deletes the local range and inserts the server's rows; other days stay.
    @Test
    public void cloudReadReplacesTheLocalRange() {
        // One summary on the server, at 09:00 on the 5th.
        success(CloudSyncCallback.class, cb -> syncManager.uploadSummaries(context, SyncTarget.Cloud, listOf(steps(at(5, 9, 0), 6500)), cb));
        // Two rows kept only locally: 111 steps at 10:00 on the 5th, inside the read range, and
        // 222 on the 4th, outside it.
        success(CloudSyncCallback.class, cb -> syncManager.uploadSummaries(context, SyncTarget.Database,
                listOf(steps(at(5, 10, 0), 111), steps(at(4, 10, 0), 222)), cb));

        // The range runs from midnight to 23:00 on the 5th.
        List<StepRecord2> read = success(DataCallbacks.StepListener.class,
                cb -> repository.getStepRecord2sBetween(context, DataSource.Cloud, at(5, 0, 0).getTime(), evening.getTime(), cb));

        // Only the server's row comes back, so the local 111 row in the range was deleted rather
        // than merged.
        assertEquals(1, read.size());
        assertEquals(6500, read.get(0).getSteps());
        List<StepRecord2> stored = db().getStepRecord2s(0, Long.MAX_VALUE);
        // Two rows remain: the server's 6500 inserted for the 5th and the untouched 222 on the
        // 4th.
        assertEquals(2, stored.size());
        assertEquals(222, db().getStepRecord2s(at(4, 0, 0).getTime(), at(4, 23, 0).getTime()).get(0).getSteps());
    }

    /**
     * Builds a device whose JSON carries a firmware version; the upload is expected to send it as
     * the device details.
     */
    private static DeviceInfo device(String name, String mac) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(name);
        device.setMacAddress(mac);
        device.setDeviceJson("{\"firmwareVersion\":\"2.02.05\"}");
        return device;
    }

    // C9 and C10: the device list goes up and replaces the local one; removed devices leave both.
    @Test
    public void devicesAreAddedAndRemovedOnBothSides() throws Exception {
        // A device already stored locally but absent from the uploaded list.
        db().updateDevice(device("MelriDor_CARE", "CC:01"), "CC:01");
        DeviceInfo carex = device("MelriDor_CAREX", "AA:BB:CC:DD:EE:01");
        DeviceInfo watch = device("GoWatch790", "AA:BB:CC:DD:EE:02");

        success(CloudSyncCallback.class, cb -> syncManager.uploadDevices(context, SyncTarget.Cloud, listOf(carex, watch), cb));

        JSONObject sent = new JSONObject(server.lastBody("members/devices")).getJSONArray("inputdata").getJSONObject(0);
        // Devices send gid and memberID as strings, whereas the step upload sends them as numbers.
        assertEquals(String.valueOf(gid), sent.get("gid"));
        assertEquals("1", sent.get("memberID"));
        assertEquals("2.02.05", sent.getJSONObject("details").getString("firmwareVersion"));
        assertEquals(2, server.records(gid, "devices").size());
        // The local device list is replaced by the two uploaded devices, so the one stored before
        // is gone.
        assertEquals(2, db().getDevices().size());
        assertFalse(db().hasDevice("MelriDor_CARE"));

        // Removing one device deletes it on the server and locally, and the other device stays on
        // both sides.
        success(CloudSyncCallback.class, cb -> syncManager.removeDevices(context, SyncTarget.Cloud, listOf(watch), cb));

        assertEquals("AA:BB:CC:DD:EE:01", server.records(gid, "devices").get(0).getString("macAddress"));
        assertEquals(1, server.records(gid, "devices").size());
        assertFalse(db().hasDevice("GoWatch790"));
        assertTrue(db().hasDevice("MelriDor_CAREX"));
    }

    // C2, the avatar upload (uploadAvatar) and C19: the profile and avatar go up, with a decimal point
    // in any locale; the profile comes back into the DB; each request's thread ends with its answer.
    @Test
    @Config(qualifiers = "de")
    public void profileAndAvatarGoUpAndTheProfileComesBack() throws Exception {
        // The de qualifier runs this test in a German locale, where a decimal comma is the usual
        // format, so the weight must still go out with a point.
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setNickname("Ann");
        profile.setUnit("imperial");
        profile.setHeight(170f);
        profile.setWeight(65.5f);
        // A three-byte file in the cache directory serves as the avatar and is compared byte for
        // byte on the server.
        File avatar = new File(context.getCacheDir(), "avatar.jpg");
        FileOutputStream out = new FileOutputStream(avatar);
        out.write(new byte[]{1, 2, 3});
        out.close();

        success(CloudSyncCallback.class, cb -> syncManager.uploadProfile(context, SyncTarget.Cloud, profile, cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadAvatar(context, avatar.getPath(), cb));

        JSONObject sent = server.profile(gid);
        // The profile is split over several JSON objects on the server; the nickname is stored as
        // fullname under goose.
        assertEquals("Ann", sent.getJSONObject("goose").getString("fullname"));
        // Weight goes out with two decimals and a point: 65.5 becomes 65.50.
        assertEquals("65.50", sent.getJSONObject("runMemberProfile").getString("weight"));
        assertEquals("imperial", sent.getJSONObject("runProfileSettings").getString("unit"));
        assertArrayEquals(new byte[]{1, 2, 3}, server.avatar(gid));
        // Uploading the profile also keeps one local copy.
        assertEquals(1, db().getDeviceInfo2List().size());

        db().clearAll();
        DeviceInfo2 read = success(DataCallbacks.Listener.class, cb -> repository.getDeviceInfo2(context, DataSource.Cloud, cb));

        assertEquals("Ann", read.getNickname());
        assertEquals("imperial", read.getUnit());
        assertEquals(170f, read.getHeight(), 0.01f);
        // The profile read from the cloud carries the signed-in user's gid.
        assertEquals(gid, read.getGid());
        // After the clear, the Cloud read stores exactly one profile again.
        assertEquals(1, db().getDeviceInfo2List().size());

        // Reply records the thread each callback ran on. Joining it for up to 5 s and then finding
        // it dead shows that the request thread ends once it has answered.
        for (Reply reply : new Reply[]{call(CloudSyncCallback.class, cb -> syncManager.uploadProfile(context, SyncTarget.Cloud, profile, cb)),
                call(DataCallbacks.Listener.class, cb -> repository.getDeviceInfo2(context, DataSource.Cloud, cb))}) {
            reply.thread.join(5000);
            assertFalse(reply.thread.isAlive());
        }
    }

    // C14 and C25: the QQ login and a raw array go up; the linked networks come back and are cached.
    @Test
    public void qqLinkAndRawJsonGoUpAndTheSocialNetworksComeBack() throws Exception {
        JSONObject qqLogin = new JSONObject().put("openid", "O").put("access_token", "T");
        JSONArray raw = new JSONArray("[{\"a\":1}]");

        success(CloudSyncCallback.class, cb -> syncManager.uploadQqLogin(context, qqLogin, false, cb));
        success(CloudSyncCallback.class, cb -> syncManager.uploadJson(context, raw, cb));

        assertEquals("T", new JSONObject(server.lastBody("thirdParty/qq")).getString("access_token"));
        // The raw array is stored on the server wrapped under a data key.
        assertEquals(1, server.records(gid, "jsonData").get(0).getJSONArray("data").getJSONObject(0).getInt("a"));

        JSONArray networks = success(DataCallbacks.SocialNetworksCallback.class, cb -> repository.getSocialNetworks(context, cb));

        assertEquals("qq", networks.getJSONObject(0).getString("name"));
        // The list read back is cached, as its exact JSON text, in the SocialNetworkList
        // preferences.
        assertEquals(networks.toString(), context.getSharedPreferences("SocialNetworkList", 0).getString("SocialNetworkList", ""));
    }
}
