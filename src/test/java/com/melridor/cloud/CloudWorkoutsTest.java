/*
 * Checks the workout paths of the cloud sync against the fake server that the base class provides
 * as the server field. The paths covered are sequential uploads where a repeat answers 409,
 * track-file imports, a backup upload with retries and deletion, one workout's upload and
 * read-back, the list sync, a comment post and the week's totals. Each test drives syncManager or
 * repository, then either waits on a Steps recorder or gets the result through success. It then
 * checks what the server stored and the exact, ordered request log, so any added, dropped or
 * reordered call in the sync code changes these assertions. Files go under the Robolectric
 * context's cache directory, and the incremental sync reads its time from that context's shared
 * preferences.
 */
package com.melridor.cloud;

import com.melridor.account.ActivityModel;
import com.melridor.account.ProfileRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository.DataSource;
import com.melridor.bluetooth.pairing.DataSyncManager.SyncTarget;
import com.melridor.cloud.callback.CommentListeners.PostCommentListener;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Workouts: the sequential uploads with 409 for a repeat (C11–C13), one workout's round trip
 * (C22), the list sync (C21), a comment (S6/C15) and the week's totals (C20).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudWorkoutsTest extends CloudTestBase {

    /**
     * Builds an unsaved workout with type 1, a title and a start time in "yyyy-MM-dd HH:mm:ss"
     * form; the activity id stays unset unless a test sets it.
     */
    private static ActivityModel workout(String title, String startTime) {
        ActivityModel model = new ActivityModel();
        model.setType(1);
        model.setTitle(title);
        model.setStartTime(startTime);
        return model;
    }

    /**
     * Writes the text as UTF-8 into a file under the cache directory and returns it. mkdirs on the
     * parent lets nested names such as "backup/GoWatch790/fromDevice/one.fit" be created in one
     * call.
     */
    private File file(String name, String text) throws IOException {
        File file = new File(context.getCacheDir(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Returns the newest recorded event; on an empty list get throws, so a run that recorded
     * nothing fails here rather than in the assertion.
     */
    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    // C11: workouts go up one by one; the repeat answers 409, which is -1 and left out of the ids.
    @Test
    public void repeatedWorkoutAnswers409() throws Exception {
        ActivityModel run = workout("Morning run", "2024-03-05 07:00:00");
        Steps steps = new Steps();

        // The same model object is passed twice, so the second item is an exact repeat of the
        // first.
        syncManager.uploadActivities(context, SyncTarget.Cloud, listOf(run, run), steps);

        List<String> events = steps.await();
        assertTrue(events.toString(), events.contains("complete -1 [1]"));
        // The repeat still counts toward progress, so the run reaches 2 of 2 even though only one
        // workout was stored.
        assertEquals("progress 2/2", last(events));
        assertEquals("Morning run", server.activity(1).getString("title"));
        // No second record exists on the server, so the repeat created nothing.
        assertEquals(null, server.activity(2));
    }

    // C12: track files are imported one by one; the same file again is 409.
    @Test
    public void trackFileImportedTwiceCountsOnce() throws Exception {
        // The two paths differ but the contents are identical, so a 409 on the second file can
        // only come from matching content, not the file name.
        String first = file("a.gpx", "<gpx>a</gpx>").getPath(), again = file("b.gpx", "<gpx>a</gpx>").getPath();
        Steps steps = new Steps();

        syncManager.uploadActivityFiles(context, new String[]{first, again}, steps);

        List<String> events = steps.await();
        assertTrue(events.toString(), events.contains("complete -1 [1]"));
        assertEquals("progress 2/2", last(events));
    }

    // C13: a backup file that fails twice with 500 is deleted and the upload ends in 500 "1 of 3".
    @Test
    public void backupFileFailingTwiceIsDeleted() throws Exception {
        for (String name : new String[]{"one.fit", "two.fit", "three.fit"}) {
            file("backup/GoWatch790/fromDevice/" + name, name);
        }
        File folder = new File(context.getCacheDir(), "backup/GoWatch790/fromDevice");
        // The test takes the first entry of the listing as the file the two failures hit, assuming
        // the upload walks the folder in the same order listFiles returns.
        File failing = folder.listFiles()[0];
        // Two queued 500s cover the first file's first attempt and its one retry; after both fail,
        // that file is deleted.
        server.failNext("import/track", 500);
        server.failNext("import/track", 500);
        Steps steps = new Steps();

        // One empty byte array per backup file gives a total of 3, which appears in the "Total
        // activities:3" message.
        syncManager.uploadBackup(context, DeviceType2.GoWatch790, listOf(new byte[0], new byte[0], new byte[0]),
                context.getCacheDir().getPath(), steps);

        List<String> events = steps.await();
        assertTrue(events.toString(), events.contains("error 500 1 activities failed to upload\nTotal activities:3"));
        assertEquals("progress 3/3", last(events));
        assertFalse(failing.exists());
        // Only the failed file is removed, so the two files that uploaded stay in the folder.
        assertEquals(2, folder.listFiles().length);
        int imports = 0;
        for (String request : server.requests()) {
            imports += request.contains("/import/track/GoWatch790") ? 1 : 0;
        }
        // 4 imports = 2 for the failing file (attempt plus retry) + 1 for each of the other two
        // files.
        assertEquals(4, imports);
    }

    // C22 and C21: a stored workout goes up with its details and comes back under the server's id;
    // the list sync then fills an empty DB, in full and since the last update time.
    @Test
    public void workoutGoesUpAndTheListSyncsBack() throws Exception {
        ActivityModel run = workout("Evening run", "2024-03-05 18:00:00");
        // The local id 42 is replaced by the id the server assigns when the workout goes up.
        run.setActivityId(42);
        db().saveActivity(run);

        ActivityModel back = success(DataCallbacks.ActivityCallback.class, cb -> repository.getActivity(context, DataSource.Cloud, 42, cb));

        // The fresh server gives its first workout id 1, so the object read back carries 1 and not
        // the stored 42.
        assertEquals(1, back.getActivityId());
        assertEquals("Evening run", back.getTitle());
        // The order is create, then post the details under the new id, then read the workout back
        // by that id.
        assertEquals(Arrays.asList("POST /v20161123/runApp/activity", "POST /v20161123/runApp/activity/1/details",
                "GET /v20161123/runApp/activity/1"), server.requests());
        assertTrue(server.activity(1).has("details"));

        // Clearing the local DB forces syncActivities to rebuild the list entirely from the
        // server.
        db().clearAll();
        List<ActivityModel> synced = success(DataCallbacks.ActivityListCallback.class, cb -> repository.syncActivities(context, cb));

        assertEquals("Evening run", synced.get(0).getTitle());
        assertEquals(1, db().getActivityCount());
        List<String> requests = server.requests();
        // Requests 3 and 4 follow the three from the first half. They are a first page (index 0,
        // size 100) of the user's list under gid, then that list's details.
        assertEquals(Arrays.asList("GET /v20161123/runApp/" + gid + "/activities?pageIndex=0&pageSize=100",
                "GET /v20161123/runApp/" + gid + "/activities/details"), requests.subList(3, 5));

        // A stored lastUpdateTime under "listActivities" switches getActivities to the incremental
        // query instead of the paged one.
        context.getSharedPreferences("listActivities", 0).edit().putString("lastUpdateTime", "2024-03-05 00:00:00").commit();
        synced = success(DataCallbacks.ActivityListCallback.class,
                cb -> repository.getActivities(context, false, DataSource.Cloud, cb));

        assertEquals(1, synced.size());
        // The sixth request carries the time form-encoded: the space becomes '+' and each ':'
        // becomes %3A.
        assertTrue(server.requests().get(5).endsWith("/activities?lastUpdateTime=2024-03-05+00%3A00%3A00"));
    }

    // S6 and C15: a comment is posted and the workout comes back with it.
    @Test
    public void commentIsPostedAndTheWorkoutRefreshed() throws Exception {
        Steps steps = new Steps();
        // This first upload creates server workout 1, which the comment below refers to.
        syncManager.uploadActivities(context, SyncTarget.Cloud, listOf(workout("Morning run", "2024-03-05 07:00:00")), steps);
        steps.await();
        ActivityModel stored = workout("Morning run", "2024-03-05 07:00:00");
        // The same workout is stored locally under id 1 so the comment path can find and update
        // it.
        stored.setActivityId(1);
        db().saveActivity(stored);

        ActivityModel updated = success(PostCommentListener.class, listener -> syncManager.uploadContent(context, 1, "Nice!", listener));

        JSONObject sent = new JSONObject(server.lastBody("/comment"));
        assertEquals(1, sent.getInt("refID"));
        assertEquals("Nice!", sent.getString("content"));
        assertEquals("Nice!", updated.getComments().get(0).getContent());
        // The comment is written into the local row as well as returned to the listener.
        assertEquals(1, db().getActivity(1).getComments().size());

        // a refresh whose session has expired signs in again and repeats the download alone
        server.failNext("activity/1", 401);
        // Only requests made after this count are compared, so earlier traffic in the test does
        // not matter.
        int before = server.requests().size();
        success(DataCallbacks.ActivityCallback.class, cb -> repository.refreshActivity(context, stored, cb));
        assertEquals(Arrays.asList("GET /v20161123/runApp/activity/1", "POST /v20141216/runApp/login/token",
                "GET /v20161123/runApp/activity/1"), server.requests().subList(before, server.requests().size()));
    }

    // C20: this week's totals are counted from the server's workouts, stored and read back.
    @Test
    public void weekTotalsAreStored() throws Exception {
        // A start time of now places the workout inside the current week's range.
        ActivityModel run = workout("Run", ContractHelper.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        run.getRecord().setDistance(5000);
        Steps steps = new Steps();
        syncManager.uploadActivities(context, SyncTarget.Cloud, listOf(run), steps);
        steps.await();

        ProfileRecord totals = success(DataCallbacks.ProfileCallback.class, cb -> repository.getProfile(context, DataSource.Cloud, cb));

        assertEquals(1, totals.getSportTotals().getRunTotal().getCount());
        assertEquals(5000, totals.getSportTotals().getRunTotal().getDistance(), 0.1);
        assertEquals(1, db().getProfile().getSportTotals().getRunTotal().getCount());
        String week = ContractHelper.formatDate(ContractHelper.getWeekStart(new Date()), "yyyy-MM-dd");
        // Request 0 is the upload and request 1 is the totals query, running from the week's first
        // day to today as yyyy-MM-dd dates.
        assertTrue(server.requests().get(1).endsWith("/sportTotals?startDate=" + week + "&endDate=" + ContractHelper.formatDate(new Date(), "yyyy-MM-dd")));
    }
}
