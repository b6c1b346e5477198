/*
 * Covers teams and rankings, the firmware lookup, the device share code and the QQ step report,
 * all against the in-process server. Team tests create a team as the base user, then may sign in a
 * second account through signIn, which overwrites the stored token and gid. A fresh
 * DataSyncManager then acts for that second user. Answers arrive as JSON strings that are parsed
 * here, while server helpers such as teamCode, teamMembers and qqReports show the server's side.
 */
package com.melridor.cloud;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melridor.account.DeviceInfo;
import com.melridor.account.StepRecord2;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository.DataSource;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.DataSyncManager.SyncTarget;
import com.melridor.cloud.callback.CommentListeners.CloudSyncCallback;
import com.melridor.cloud.callback.CommentListeners.GroupRequestCallback;
import com.melridor.contract.ContractHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Groups and rankings (R1, R6–R10), the firmware lookup (D12), the share code (D8) and the QQ step
 * report (H5).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTeamsTest extends CloudTestBase {

    /**
     * Creates a team as the current user, checks that the answer echoes the name, and returns the
     * teamID from that answer.
     */
    private int createTeam(String name) throws Exception {
        String created = success(GroupRequestCallback.class, cb -> syncManager.createTeam(context, SyncTarget.Cloud, name, cb));
        assertEquals(name, new JSONObject(created).getString("teamName"));
        return new JSONObject(created).getInt("teamID");
    }

    // R8, R9 and R7: a group is created, another user joins it by its code and quits it.
    @Test
    public void groupIsCreatedJoinedByCodeAndQuit() throws Exception {
        int teamId = createTeam("Runners");
        // Signing in replaces the stored token and gid, so later calls act as this second user,
        // whose gid is returned.
        int bob = signIn("bob@example.com");
        DataSyncManager bobsApp = new DataSyncManager();

        // Joins using the code the server issued for the team, not the team ID.
        String joined = success(GroupRequestCallback.class, cb -> bobsApp.joinTeam(context, SyncTarget.Cloud, server.teamCode(teamId), cb));

        assertEquals(teamId, new JSONObject(joined).getInt("teamID"));
        assertEquals(bob, new JSONObject(server.lastBody("joinTeam")).getInt("memberGID"));
        // Members are listed in join order: the creator first, then the joiner.
        assertEquals(Arrays.asList(gid, bob), server.teamMembers(teamId));

        // Quitting passes the team ID as a string, and the body is expected to carry it as a
        // number along with the member's gid.
        success(GroupRequestCallback.class, cb -> bobsApp.quitTeam(context, SyncTarget.Cloud, String.valueOf(teamId), cb));

        JSONObject quit = new JSONObject(server.lastBody("quitTeam"));
        assertEquals(bob, quit.getInt("memberGID"));
        assertEquals(teamId, quit.getInt("teamID"));
        assertEquals(Arrays.asList(gid), server.teamMembers(teamId));
    }

    // R1, R6 and R10: today's ranking, the group's members and my groups, from the uploaded steps.
    @Test
    public void rankingsCountTheMembersSteps() throws Exception {
        int teamId = createTeam("Runners");
        StepRecord2 today = new StepRecord2();
        // Steps dated now, so they fall in today's ranking period.
        today.setTimestamp(new Date());
        today.setSteps(12000);
        success(CloudSyncCallback.class, cb -> syncManager.uploadSummaries(context, SyncTarget.Cloud, listOf(today), cb));
        // The ranking query point is the current time in the app's own date format.
        String now = ContractHelper.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");

        String ranking = success(DataCallbacks.RankingDataCallback.class,
                cb -> repository.getRanking(context, DataSource.Cloud, "day", "current", now, 1, -1, cb));
        String group = success(DataCallbacks.RankingGroupCallback.class,
                cb -> repository.getRankingGroup(context, DataSource.Cloud, String.valueOf(teamId), "day", "current", now, 1, -1, cb));
        String mine = success(DataCallbacks.JsonStringListener.class, cb -> repository.getTeams(context, DataSource.Cloud, cb));

        JSONObject first = new JSONObject(ranking).getJSONArray("teams").getJSONObject(0);
        // The only team ranks first with its one member's 12000 steps.
        assertEquals(Arrays.asList(teamId, "Runners", 1, 12000),
                Arrays.asList(first.get("teamID"), first.get("name"), first.get("rank"), first.get("steps")));
        assertEquals(1, new JSONObject(ranking).getJSONArray("self").getJSONObject(0).getInt("rank"));
        // The group answer carries the same join code that the server issued.
        assertEquals(server.teamCode(teamId), new JSONObject(group).getString("code"));
        assertEquals(12000, new JSONObject(group).getJSONArray("members").getJSONObject(0).getInt("steps"));
        assertEquals("Runners", new JSONObject(mine).getJSONArray("teams").getJSONObject(0).getString("name"));
    }

    // D12: the latest firmware of a stored device is looked up with its current version.
    @Test
    public void firmwareOfAStoredDeviceIsLookedUp() {
        DeviceInfo carex = new DeviceInfo();
        carex.setDeviceName("MelriDor_CAREX");
        carex.setMacAddress("AA:BB:CC:DD:EE:FF");
        carex.setDeviceJson("{\"firmwareVersion\":\"2.02.05\"}");
        // Stored locally with firmware 2.02.05, which the lookup is expected to send as its
        // version query.
        db().updateDevice(carex, "AA:BB:CC:DD:EE:FF");
        server.setFirmware("MelriDor_CAREX", "2.03.01", "2024-02-01", "https://h/log");

        // The callback answers with the version, the date and the log link, in that order.
        Reply latest = call(DataCallbacks.FirmwareCallback.class, cb -> repository.checkFirmware(context, "MelriDor_CAREX", cb));

        assertEquals(Arrays.<Object>asList("2.03.01", "2024-02-01", "https://h/log"), Arrays.asList(latest.args));
        assertEquals(Arrays.asList("GET /v20141216/firmware/MelriDor_CAREX?version=2.02.05"), server.requests());
    }

    // D8: the device's share code is fetched by its MAC without colons and drawn as a QR image.
    @Test
    public void shareCodeIsDrawnAsAQrImage() {
        // The share code call takes an Activity, whose display width sizes the image.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        Reply code = call(DataCallbacks.ImageListener.class, cb -> repository.getShareCode(activity, "aa:bb:cc:dd:ee:ff", "Care X", cb));

        assertEquals("onSuccess", code.method);
        assertTrue(String.valueOf(code.args[1]).startsWith(server.baseUrl() + "share/"));
        // The QR bitmap is 80% of the display width, cast down to an int.
        assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.8), ((Bitmap) code.args[0]).getWidth());
        List<String> requests = server.requests();
        // The MAC is sent in upper case without colons, and the space in the name is form-encoded
        // as +.
        assertTrue(requests.get(0), requests.get(0).endsWith("/shareCode?type=1&code=AABBCCDDEEFF&name=Care+X"));
    }

    // H5: a day's steps are posted to QQ as the form the open API takes.
    @Test
    public void stepsAreReportedToQq() {
        StepRecord2 day = new StepRecord2();
        day.setTimestamp(at(5, 0, 0));
        day.setSteps(8000);
        day.setDistance(5200);
        day.setCalories(310);

        success(CloudSyncCallback.class, cb -> syncManager.shareSummaries(context, "O", "T", listOf(day), cb));

        Map<String, String> expected = new HashMap<String, String>();
        // Expected QQ form fields as name-value pairs; time is the record's timestamp in seconds,
        // and duration and achieve are 0 because the record does not set them.
        String[] pairs = {"access_token", "T", "oauth_consumer_key", "", "openid", "O", "pf", "qzone",
                "time", String.valueOf(at(5, 0, 0).getTime() / 1000), "distance", "5200", "steps", "8000",
                "duration", "0", "calories", "310", "achieve", "0"};
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        // Exactly one report reached the server, with exactly these fields and values.
        assertEquals(Arrays.asList(expected), server.qqReports());
    }
}
