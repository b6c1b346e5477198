/*
 * Holds the helpers the device tests share: the application context and database, seeding a paired
 * device and a signed-in profile, pointing the cloud at a closed port or a live account server,
 * and reaching the Devices tab's rows and action cells. noCloud or cloud runs in a test's setup
 * before any screen is built. The row helpers lay the device list out first, because a ListView
 * only has child views after a layout pass. idle and waitFor hand off to TestWait.
 */
package com.melridor.devices;

import com.melridor.TestWait;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.database.DatabaseHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.fragment.DeviceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

/** What the device tests share: the database, the cloud setting and the Devices tab. */
final class Devices {

    private Devices() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(context());
    }

    /** A paired device as pairing stores it. */
    static DeviceInfo store(String name, String mac, String json, String battery) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(name);
        device.setMacAddress(mac);
        device.setDeviceJson(json);
        device.setBatteryLevel(battery);
        // The device is written with its MAC as the key of the update.
        db().updateDevice(device, mac);
        return device;
    }

    /** A signed-in user with a profile; the cloud is a closed port, so every cloud call fails at once. */
    static void noCloud() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket leaves that port unbound, so
        // connections to it are refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", "http://127.0.0.1:" + port + "/").commit();
        // gid 1001 and token "t" make the app treat a user as signed in.
        context().getSharedPreferences("CurrentAccount", 0).edit().putString("gid", "1001").putString("AuthToken", "t").commit();
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setNickname("Tester");
        profile.setGender("male");
        profile.setUnit("metric");
        profile.setHeight(175);
        profile.setWeight(70);
        profile.setBirthday(new GregorianCalendar(1990, Calendar.MAY, 17).getTime());
        // Stores the profile that screens read.
        db().saveDeviceInfo2(profile);
    }

    /** Starts the account server, logged in as a new account. */
    static AccountServer cloud() throws Exception {
        // Runs noCloud first for the stored profile, then overwrites its URL and account with the
        // live server's.
        noCloud();
        AccountServer server = AccountServer.start(0);
        // The gid of the new account is the one the token below is issued for.
        int gid = server.addAccount("tester@example.com", "secret");
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        context().getSharedPreferences("CurrentAccount", 0).edit()
                .putString("AuthToken", server.newToken(gid))
                .putString("gid", String.valueOf(gid)).commit();
        return server;
    }

    /** The main screen with the Devices tab shown. */
    static MainActivity devicesTab() {
        // Sets the context before MainActivity is built.
        AlarmScheduler.setAppContext(context());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Switches to the Devices tab; the second idle runs the fragment change this posts.
        activity.findViewById(R.id.tab_device).performClick();
        idle();
        return activity;
    }

    static DeviceFragment deviceFragment(MainActivity activity) {
        // Scans the attached fragments and returns the first DeviceFragment, failing the test if
        // there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceFragment) {
                return (DeviceFragment) fragment;
            }
        }
        throw new AssertionError("no DeviceFragment");
    }

    static ListView list(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        // Measures and lays out the list at 1080x1920, so it creates its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The row view of position (laid out by the list). */
    static View row(MainActivity activity, int position) {
        ListView list = list(activity);
        // Children hold only the visible rows, so the index is taken relative to the first visible
        // position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View root, int id) {
        return TestWait.text(root, id);
    }

    /** Taps action cell index of the row at position. */
    static void tapCell(MainActivity activity, int position, int index) {
        GridView grid = (GridView) row(activity, position).findViewById(R.id.grid_view);
        // Clicks with a cell view from the adapter, then idles so the action's work runs.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        idle();
    }

    /** The labels of the action cells of the row at position. */
    static String cells(MainActivity activity, int position) {
        GridView grid = (GridView) row(activity, position).findViewById(R.id.grid_view);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell view is a TextView; its labels are joined with commas.
            labels.append(i == 0 ? "" : ",").append(((TextView) grid.getAdapter().getView(i, null, grid)).getText());
        }
        return labels.toString();
    }

    static void idle() {
        TestWait.idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestWait.waitFor(condition);
    }
}
