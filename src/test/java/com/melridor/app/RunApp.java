/*
 * Runs a local account server with a "demo" account, stores its base URL in the app's server
 * preferences, and logs in through AuthRetryHelper. It waits on the main looper until the login
 * reports a result or an error, then saves a profile and starts MainActivity. After letting the
 * screen settle, it prints every visible non-empty text and saves a screenshot. The server is
 * stopped in the finally block, whatever happens.
 */
package com.melridor.app;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloud.config.ServerUrls;
import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo2;
import com.melridor.contract.ContractHelper;
import com.melridor.sync.auth.AuthRetryHelper;
import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the host does: the launcher activity under Robolectric, signed in to the
 * account server's replacement on 127.0.0.1. Prints the texts on the screen and saves a screenshot
 * to target/main-screen.png. Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        AccountServer server = AccountServer.start(0);
        try {
            server.addAccount("demo", "demo");
            // The base URL is stored before the login starts, so any read of it during the login
            // sees the local server.
            RuntimeEnvironment.getApplication().getSharedPreferences(ServerUrls.PREFS, 0).edit()
                    .putString("BaseUrl", server.baseUrl()).commit();
            // A one-element array lets the anonymous listener set the flag, since a captured local
            // must be effectively final.
            final boolean[] done = new boolean[1];
            new AuthRetryHelper().loginWithAccount(RuntimeEnvironment.getApplication(), "demo", "demo",
                    new ConnectCallback.ConnectResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            done[0] = true;
                        }

                        @Override
                        public void onError(int code, String message) {
                            done[0] = true;
                        }
                    });
            // Up to 100 rounds of idling plus 50 ms, about 5 s in all. Success and error both end
            // the wait, and neither stops the run: the screen is captured either way.
            for (int i = 0; i < 100 && !done[0]; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            DeviceInfo2 profile = new DeviceInfo2();
            profile.setNickname("Demo");
            profile.setHeight(170);
            profile.setWeight(65);
            ContractHelper.getInstance(RuntimeEnvironment.getApplication()).saveDeviceInfo2(profile);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // About 1 s (20 rounds of 50 ms) of idling and sleeping, so posted work and answers
            // from other threads reach the screen before it is read.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The qualifiers give a 360 × 640 dp screen at xxhdpi, 3 px per dp, so a full-screen
            // decor view yields a 1080 × 1920 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File out = new File("target/main-screen.png");
            // The path is resolved against the working directory, and the target directory is
            // created when it does not yet exist.
            out.getAbsoluteFile().getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order, printing a view's text before its children's. A
     * view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
