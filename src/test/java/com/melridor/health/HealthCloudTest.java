/*
 * Runs the Health tab against a local account server that setUp starts through Health.cloud,
 * signed in as a new account with a metric 175 cm profile, and that tearDown stops after each
 * test. Each test puts data in one way: an upload through DataSyncManager, a stored step record
 * with sharing settings, or a mood picked in a dialog. It then polls with Health.waitFor until the
 * server or the screen shows the result, because that work finishes after the calls that start it
 * return.
 */
package com.melridor.health;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.cloud.server.AccountServer;
import com.melridor.account.StepRecord2;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H2 (cloud pass), H5, H16: the Health tab with the account server. */
@RunWith(RobolectricTestRunner.class)
public class HealthCloudTest {

    /**
     * A new server per test; its account's gid is left in Health.serverGid for the record lookups
     * below.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // Comes before the profile and any screen, since cloud() writes the ServerUrls and
        // CurrentAccount preferences that point the app at this server.
        server = Health.cloud();
        Health.profile("metric", 175);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp; the next test starts its own.
        server.stop();
    }

    /**
     * Builds a one-record list for today at 09:00 with count steps, as the mutable ArrayList that
     * both uploadSummaries and insertStepRecord2s take.
     */
    private static ArrayList<StepRecord2> steps(int count) {
        StepRecord2 record = new StepRecord2();
        record.setDeviceName("MelriDor_CAREX");
        record.setSteps(count);
        record.setTimestamp(Health.at(0, 9, 0));
        return new ArrayList<>(Arrays.asList(record));
    }

    @Test
    public void todaysStepsComeFromTheCloud() throws Exception {
        // Set from the callback; onError leaves it false, so a failed upload never lets the wait
        // below pass.
        final AtomicBoolean uploaded = new AtomicBoolean();
        new DataSyncManager().uploadSummaries(Health.context(), DataSyncManager.SyncTarget.Cloud, steps(8200), new CommentListeners.CloudSyncCallback() {
            @Override
            public void onSuccess() {
                uploaded.set(true);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // The main screen starts only after the server has accepted the 8200 steps, so its first
        // load can find them.
        Health.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploaded.get();
            }
        });

        // Page 0 of the health pager shows the day's steps; its text is polled because the load
        // can finish after startMain returns.
        final View page = Health.page(Health.startMain(), 0).getView();
        Health.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "8200".equals(Health.text(page, R.id.steps));
            }
        });
    }

    @Test
    public void postsTheStepsToQqSport() throws Exception {
        // The SharingSettings entry is JSON keyed by service; the QQSport token T and openid O are
        // what the report must carry back.
        Health.context().getSharedPreferences("SharingSettings", 0).edit()
                .putString("SharingSettings", "{\"QQSport\":{\"access_token\":\"T\",\"openid\":\"O\"}}").commit();
        // Stored locally, not uploaded; the report must still carry this count as "6500".
        Health.db().insertStepRecord2s(steps(6500));
        Health.startMain();
        Health.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The main screen sends the report by itself, so the test polls until exactly one
                // QQ report has reached the server.
                return server.qqReports().size() == 1;
            }
        });
        Map<String, String> report = server.qqReports().get(0);
        assertEquals("O", report.get("openid"));
        assertEquals("T", report.get("access_token"));
        assertEquals("6500", report.get("steps"));
    }

    @Test
    public void savesTodaysMood() throws Exception {
        // Tapping the mood icon opens a dialog; picking okay with the comment "tired" and pressing
        // complete should update the tab and post one mood record for the signed-in gid.
        MainActivity main = Health.startMain();
        Health.tab(main).findViewById(R.id.mood).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_mood_okay)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.edit_mood)).setText("tired");
        dialog.findViewById(R.id.complete).performClick();
        // Runs the queued main-looper work so the tab's text and icon are updated before they are
        // read.
        Health.idle();

        assertEquals("tired", Health.text(Health.tab(main), R.id.txt_mood));
        ImageView icon = (ImageView) Health.tab(main).findViewById(R.id.mood);
        // The icon is checked by the resource its drawable came from: okay shows
        // home_btn_general_pressed.
        assertEquals(R.drawable.home_btn_general_pressed, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Health.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upload is polled for, since it reaches the server after the tab has already
                // changed.
                return server.records(Health.serverGid, "mood").size() == 1;
            }
        });
        JSONObject mood = server.records(Health.serverGid, "mood").get(0);
        assertEquals("okay", mood.optString("mood"));
        assertEquals("tired", mood.optString("comment"));
    }
}
