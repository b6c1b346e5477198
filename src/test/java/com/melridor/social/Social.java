/*
 * Shared helpers for the social tests. start launches an AccountServer, points the app's
 * "ServerUrls" base URL at it, creates and signs in "me" by writing the token and gid into
 * "CurrentAccount" preferences, and saves a metric profile. Other accounts act through call, which
 * sends HTTP straight to the server with a Cookie header, and team and steps are built on call.
 * The static server, gid and token belong to the current test, so start must run before any other
 * helper, and each start replaces them. The waiting and view-text helpers pass through to
 * TestWait.
 */
package com.melridor.social;

import com.melridor.TestWait;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo2;
import com.melridor.database.DatabaseHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the workout and ranking tests share: the account server with a signed-in user, other members, waiting. */
final class Social {

    private Social() {
    }

    static AccountServer server;
    static int gid;
    static String token;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the account server and signs in "me" (gid, token) with a metric profile. */
    static AccountServer start() throws Exception {
        server = AccountServer.start(0);
        // commit writes synchronously, so the app reads the new URL as soon as a screen is built.
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        gid = server.addAccount("me@example.com", "secret");
        token = server.newToken(gid);
        context().getSharedPreferences("CurrentAccount", 0).edit().putString("AuthToken", token).putString("gid", String.valueOf(gid)).commit();
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setUnit("metric");
        // The metric profile is stored in the database before any activity starts.
        DatabaseHelper.getInstance(context()).saveDeviceInfo2(profile);
        return server;
    }

    /** Offline: no network and the cloud at a closed port. */
    static void offline() throws Exception {
        // A socket on a port the system picks is opened and closed at once, leaving a local port
        // nothing listens on, so the app's requests there are refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", "http://127.0.0.1:" + port + "/").commit();
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Another account's session token. */
    static String member(String account) {
        return server.newToken(server.addAccount(account, "secret"));
    }

    /** A request to the server as the holder of cookie (what another phone would send); returns the reply. */
    static JSONObject call(String cookie, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        // With a null body nothing is written and no output stream is opened.
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Replies at 400 or above are read from the error stream, because getInputStream throws on
        // them; this way a refusal's JSON is still returned.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The reply is copied one byte at a time until read returns -1.
        for (int b; (b = in.read()) >= 0; ) bytes.write(b);
        // The reply must be a JSON object; any other text makes the JSONObject constructor throw.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Creates a team as cookie's holder; returns its teamID. */
    static int team(String cookie, String name) throws Exception {
        // getInt throws if the reply has no teamID, for example when the server refuses the team.
        return call(cookie, "POST", "v20180807/fit/team", new JSONObject().put("name", name).toString()).getInt("teamID");
    }

    /** Today's steps of cookie's holder (gid of that account). */
    static void steps(String cookie, int ownerGid, int steps) throws Exception {
        // Locale.US keeps the digits and separators in this format the same whatever the default
        // locale is.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The owner's gid is part of the path, so the steps are posted for that account.
        call(cookie, "POST", "v20141216/fit/" + ownerGid + "/care/activity", new JSONObject().put("date", now).put("steps", steps).toString());
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of the requested type wins; if none matches, an AssertionError
            // names the missing type.
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        TestWait.idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestWait.waitFor(condition);
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    static String text(View root, int id) {
        return TestWait.text(root, id);
    }

    static String string(int id, Object... args) {
        return context().getString(id, args);
    }

    static String offlineToast() {
        // This is the toast text expected offline: code 601 followed by the network-not-enabled
        // message.
        return "errorCode : 601, reason : " + string(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE);
    }
}
