package com.melridor.me;

import com.melridor.TestWait;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo2;
import com.melridor.database.DatabaseHelper;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.fragment.MeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the Me tests share: the account server, a signed-in user, the main screen's Me tab. */
final class Me {

    private Me() {
    }

    static int gid;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(context());
    }

    /** Starts the account server and points the app at it (no one signed in yet). */
    static AccountServer server() throws Exception {
        AccountServer server = AccountServer.start(0);
        context().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        return server;
    }

    /** A user signed in on server (gid in Me.gid), with a stored profile. */
    static void signIn(AccountServer server, DeviceInfo2 profile) {
        gid = server.addAccount("ann@example.com", "secret");
        context().getSharedPreferences("CurrentAccount", 0).edit()
                .putString("AuthToken", server.newToken(gid))
                .putString("gid", String.valueOf(gid)).commit();
        db().saveDeviceInfo2(profile);
    }

    /** A metric profile: Ann, 170 cm, 65 kg. */
    static DeviceInfo2 ann(int gid) {
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setNickname("Ann");
        profile.setUsername("ann@example.com");
        profile.setGid(gid);
        profile.setUnit("metric");
        profile.setHeight(170);
        profile.setWeight(65);
        return profile;
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static View meTab(MainActivity main) {
        return ((MeFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_MeFragment")).getView();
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

    /** The next screen the activity started must be cls; returns its intent. */
    static Intent started(android.app.Activity activity, Class<?> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
