package com.melridor.health;

import com.melridor.TestWait;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo2;
import com.melridor.database.DatabaseHelper;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.fragment.HealthFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;


/** What the health tests share: the account, the cloud setting, the database and the main screen. */
final class Health {

    private Health() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(context());
    }

    /** A stored user profile: metric or imperial, with a height in cm. */
    static void profile(String unit, float height) {
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setUnit(unit);
        profile.setHeight(height);
        db().saveDeviceInfo2(profile);
    }

    /**
     * Signed in, with the cloud at a closed port: every cloud pass fails and the database stays as
     * the test put it.
     */
    static void noCloud() throws Exception {
        context().getSharedPreferences("CurrentAccount", 0).edit().putString("gid", "1").putString("AuthToken", "none").commit();
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", "http://127.0.0.1:" + port + "/").commit();
    }

    /** Starts the account server, logged in as a new account; returns the server (gid in serverGid). */
    static AccountServer cloud() throws Exception {
        AccountServer server = AccountServer.start(0);
        serverGid = server.addAccount("tester@example.com", "secret");
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        context().getSharedPreferences("CurrentAccount", 0).edit()
                .putString("AuthToken", server.newToken(serverGid))
                .putString("gid", String.valueOf(serverGid)).commit();
        return server;
    }

    static int serverGid;

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static HealthFragment healthFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HealthFragment) {
                return (HealthFragment) fragment;
            }
        }
        throw new AssertionError("no HealthFragment");
    }

    /** The Health tab's view (other tabs may use the same ids). */
    static View tab(MainActivity activity) {
        return healthFragment(activity).getView();
    }

    /** The page fragment of the health pager at position. */
    static Fragment page(MainActivity activity, int position) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tab(activity).findViewById(com.melridor.fit.ncsist.R.id.viewPager);
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    static void idle() {
        TestWait.idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestWait.waitFor(condition);
    }

    static String text(View root, int id) {
        return TestWait.text(root, id);
    }

    /** Today at hour:minute, or days later (negative = earlier). */
    static Date at(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
