/*
 * Checks how the cloud calls deal with sign-in and failure, using the in-process server that
 * CloudTestBase starts. The cases are an expired session, a 401 forced twice, a server that cannot
 * be reached while no network is active, and a status other than 200. Each test drives
 * DataSyncManager or DataRepository through call or success, both of which wait for the first
 * callback answer. It then compares server.requests(), the ordered log of method and path, with
 * the exact sequence the client should have sent. The session token is read back from the
 * CurrentAccount preferences that signIn writes, so a re-login shows up there as a new value.
 */
package com.melridor.cloud;

import android.net.ConnectivityManager;

import com.melridor.account.DeviceInfo2;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.StepRecord;
import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository.DataSource;
import com.melridor.bluetooth.pairing.DataSyncManager.SyncTarget;
import com.melridor.cloud.callback.CommentListeners.CloudSyncCallback;
import com.melridor.sync.auth.AuthRetryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C1 and C27: the single re-login on 401, the second 401 passed on, 601 without a network, and the
 * server's message as the error text.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAuthTest extends CloudTestBase {

    /**
     * Reads the token from the same preferences file and key that signIn writes to, so a changed
     * value shows that a login ran.
     */
    private String token() {
        return context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", "");
    }

    // C1: an expired session signs in again with the stored token, once, and the call is repeated.
    @Test
    public void expiredSessionSignsInOnceAndRepeats() {
        String oldToken = token();
        // Makes every current session invalid on the server, so the first upload is refused and
        // the client must sign in again with its stored token.
        server.expireSessions();
        StepRecord mood = new StepRecord();
        mood.setMood("good");

        success(CloudSyncCallback.class, cb -> syncManager.uploadMoodData(context, SyncTarget.Cloud, listOf(mood), cb));

        String moods = "POST /v20160311/fit/" + gid + "/moodData";
        // Exactly three requests are expected: the refused upload, one token login, then the same
        // upload repeated. A second login or a missing repeat would change this list.
        assertEquals(Arrays.asList(moods, "POST /v20141216/runApp/login/token", moods), server.requests());
        // The token login stores a new token, so the preference no longer holds the value read
        // before the upload.
        assertNotEquals(oldToken, token());
        // The repeated upload stored the mood once, not twice.
        assertEquals(1, server.records(gid, "mood").size());

        // Sessions are expired again so the read path is checked as well; requests 0 to 2 in the
        // log belong to the upload above.
        server.expireSessions();
        List<StepRecord> read = success(DataCallbacks.StepsCallback.class,
                cb -> repository.getStepRecords(context, DataSource.Cloud, 0, mood.getTimestamp(), cb));
        assertEquals("good", read.get(0).getMood());
        String reads = "GET /v20160311/fit/" + gid + "/moodData";
        List<String> requests = server.requests();
        // Reads carry a query string, so only the prefix is compared: index 3 is the refused read,
        // 4 the token login and 5 the repeat.
        assertTrue(requests.get(3), requests.get(3).startsWith(reads));
        assertEquals("POST /v20141216/runApp/login/token", requests.get(4));
        assertTrue(requests.get(5), requests.get(5).startsWith(reads));
    }

    // C1: after a sign-in with account and password, a 401 on the repeat is the caller's error.
    @Test
    public void secondUnauthorizedIsPassedOn() {
        // Signs in with account and password, so the re-login after a 401 goes to the account
        // login path rather than the token path.
        Reply signedIn = call(ConnectCallback.ConnectResultListener.class,
                listener -> new AuthRetryHelper().loginWithAccount(context, "ann@example.com", "secret", listener));
        assertEquals("onResult", signedIn.method);
        // Two forced 401s on the weight path: one for the first upload and one for its single
        // repeat.
        server.failNext("weightData", 401);
        server.failNext("weightData", 401);
        HeartRateRecord weight = new HeartRateRecord();
        weight.setWeight(70f);

        // The second 401 reaches the callback as onError with the server's message and does not
        // start another sign-in.
        call(CloudSyncCallback.class, cb -> syncManager.uploadWeightData(context, SyncTarget.Cloud, listOf(weight), cb))
                .isError(401, "forced 401");

        String login = "POST /v20141216/runApp/login", weights = "POST /v20160311/fit/" + gid + "/weightData";
        // Login, upload, re-login, repeat: four requests and no third attempt at the upload.
        assertEquals(Arrays.asList(login, weights, login, weights), server.requests());
        // A failed upload leaves nothing in the local weight table.
        assertTrue(db().getHeartRateRecords(0, Long.MAX_VALUE).isEmpty());
    }

    // C1, C25 and R1: with no network and nothing answering, reads and writes report 601.
    @Test
    public void offlineCallsAnswer601() throws Exception {
        // Binds a free loopback port and closes it at once, so the port number is known but
        // nothing listens on it.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // Points the app at the dead port; commit writes synchronously, so the calls below already
        // see the new URL.
        context.getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        // Robolectric's connectivity shadow now reports no active network, and reads and writes
        // alike are expected to answer 601 with an empty message.
        shadowOf((ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        call(DataCallbacks.SocialNetworksCallback.class, cb -> repository.getSocialNetworks(context, cb)).isError(601, "");
        call(DataCallbacks.RankingDataCallback.class,
                cb -> repository.getRanking(context, DataSource.Cloud, "day", "current", "2024-03-05 10:00:00", 1, -1, cb)).isError(601, "");
        call(CloudSyncCallback.class, cb -> syncManager.uploadProfile(context, SyncTarget.Cloud, new DeviceInfo2(), cb)).isError(601, "");
    }

    // C27: a status other than 200 is the error, with the "message" of the server's JSON body.
    @Test
    public void serverMessageIsTheErrorText() {
        // Only the next profile request gets 404, and the message from the server's JSON body
        // becomes the error text.
        server.failNext("runApp/profile", 404);

        call(CloudSyncCallback.class, cb -> syncManager.uploadProfile(context, SyncTarget.Cloud, new DeviceInfo2(), cb))
                .isError(404, "forced 404");
        // A single request: unlike a 401, a 404 is not retried.
        assertEquals(Arrays.asList("PUT /v20141216/runApp/profile/" + gid), server.requests());
    }
}
