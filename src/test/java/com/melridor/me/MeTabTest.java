/*
 * Drives the Me tab of MainActivity under Robolectric against a local AccountServer, with a user
 * signed in through the Me helpers. It covers the gid fetch, the avatar task, profile editing,
 * health-card choice, the entry screens, engineer mode and sign-out. Results from started screens
 * are handed back to MainActivity with receiveResult, and started screens are built separately
 * from the captured intents. stopServer shuts the server down after each test; theLastCardStaysOn
 * never starts one.
 */
package com.melridor.me;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo2;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.CopyRightActivity;
import com.melridor.ui.activity.CustomerServiceActivity;
import com.melridor.ui.activity.DrugReminderActivity;
import com.melridor.ui.activity.HealthItemChooseActivity;
import com.melridor.ui.activity.LoginActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.OtherIntoActivity;
import com.melridor.ui.activity.QAEngineerModeActivity;
import com.melridor.ui.activity.SetUserDataActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M1–M3, M8, M10–M15 and the sign-out: the Me tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Null unless a test started the server.
     */
    private AccountServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    // M1: a profile whose gid is still 0 is read once from the cloud, which gives the real gid.
    @Test
    public void theGidComesFromTheCloud() throws Exception {
        // Me.ann(0) stores the profile with gid 0 although the server assigned a real one. The
        // username shows at once from the stored profile, while the gid text is polled because it
        // fills in only after the cloud read.
        server = Me.server();
        Me.signIn(server, Me.ann(0));
        final View me = Me.meTab(Me.startMain());
        assertEquals("Account: ann@example.com", Me.text(me, R.id.text_frag_me_username));
        Me.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Me.text(me, R.id.text_frag_me_gid).equals("GID: " + Me.gid);
            }
        });
        assertEquals(View.GONE, me.findViewById(R.id.start_sport).getVisibility());
    }

    // The avatar's task may run once the screen is gone.
    @Test
    public void theAvatarTaskMayRunAfterTheScreenIsGone() throws Exception {
        server = Me.server();
        Me.signIn(server, Me.ann(1));
        List<Runnable> held = new ArrayList<>();
        // overrideExecutor hands each AsyncTask's work to held instead of running it. The tasks
        // can then be run after the activity has gone through its whole lifecycle to destroy.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // At least one task must have been queued, and running each one after destroy must not
        // throw.
        assertFalse(held.isEmpty());
        for (Runnable task : held) task.run();
    }

    // M2, M3: the profile editor gets the avatar address; its result 1112 reloads the texts.
    @Test
    public void editingTheProfileReloadsTheTab() throws Exception {
        server = Me.server();
        Me.signIn(server, Me.ann(1));
        MainActivity main = Me.startMain();
        View me = Me.meTab(main);
        // The data entry starts the editor for a result, which getNextStartedActivityForResult
        // captures.
        me.findViewById(R.id.data).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetUserDataActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The default of true makes this fail unless the extra is present and set to false.
        assertFalse(editor.intent.getBooleanExtra("isNeedToStartMainActivity", true));
        // photoUrl is baseUrl followed by "app/get/res/" and the URL-encoded path
        // profiles/<gid>/photo.thumb.jpg, where each %2F stands for "/".
        assertEquals(server.baseUrl() + "app/get/res/profiles%2F" + Me.gid + "%2Fphoto.thumb.jpg", editor.intent.getStringExtra("photoUrl"));

        DeviceInfo2 changed = Me.ann(1);
        // The changed profile takes the id of the stored settings, so the tab reads the new
        // nickname from the same stored profile.
        changed.setId(Me.db().getSettings().getId());
        changed.setNickname("Annie");
        Me.db().saveDeviceInfo2(changed);
        // Delivering result code 1112 makes the tab read its texts again, so the nickname shows
        // the saved change.
        shadowOf(main).receiveResult(editor.intent, 1112, null);
        assertEquals("Annie", Me.text(me, R.id.nickname));
    }

    // M8, A4: untick sleep, Finish -> the card is off and the main screen is built again.
    @Test
    public void choosingTheHealthCardsRestartsTheMainScreen() throws Exception {
        server = Me.server();
        Me.signIn(server, Me.ann(1));
        MainActivity main = Me.startMain();
        Me.meTab(main).findViewById(R.id.health_item).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();

        // The chooser is built from the very intent main started, so it receives the same extras.
        HealthItemChooseActivity choose = Robolectric.buildActivity(HealthItemChooseActivity.class, chooser.intent).setup().get();
        // Clicking set_sleep turns the sleep card off. Child 0 of title_right is the Finish
        // control, which saves the choice and sets RESULT_OK.
        choose.findViewById(R.id.set_sleep).performClick();
        ((LinearLayout) choose.findViewById(R.id.title_right)).getChildAt(0).performClick();
        // The default of true means this passes only when false was written.
        assertFalse(choose.getSharedPreferences("health_item_isShow", 0).getBoolean("sleep", true));
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());

        // RESULT_OK back in main makes it finish and start MainActivity again, so the pager is
        // rebuilt from the new choice.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        Me.started(main, MainActivity.class);
    }

    // M8 branch: the last card left on cannot be turned off.
    @Test
    public void theLastCardStaysOn() {
        SharedPreferences.Editor cards = Me.context().getSharedPreferences("health_item_isShow", 0).edit();
        // With these four cards off, run is the last card on, and the chooser must not let it be
        // turned off.
        for (String card : new String[]{"step", "sleep", "hr_spo2_bp", "weight"}) cards.putBoolean(card, false);
        cards.commit();
        HealthItemChooseActivity choose = Robolectric.buildActivity(HealthItemChooseActivity.class).setup().get();
        View run = choose.findViewById(R.id.set_run);
        run.performClick();
        // Child 1 of the run row stays visible after the click, so the card is still marked as on.
        assertEquals(View.VISIBLE, ((ViewGroup) run).getChildAt(1).getVisibility());
        ((LinearLayout) choose.findViewById(R.id.title_right)).getChildAt(0).performClick();
        // The default of false means this passes only if true is stored after Finish.
        assertTrue(choose.getSharedPreferences("health_item_isShow", 0).getBoolean("run", false));
    }

    // M10, M11, M12, M9 (start), M14: the entries of the tab open their screens; engineer mode
    // (a debuggable build) flips its settings.
    @Test
    public void theEntriesOpenTheirScreens() throws Exception {
        server = Me.server();
        Me.signIn(server, Me.ann(1));
        // Setting FLAG_DEBUGGABLE before the activity starts makes the tab show the engineer mode
        // button.
        Me.context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity main = Me.startMain();
        View me = Me.meTab(main);
        // Me.started takes the next started intent each time, so each click is checked before the
        // next one.
        me.findViewById(R.id.drug_tip).performClick();
        Me.started(main, DrugReminderActivity.class);
        me.findViewById(R.id.about).performClick();
        Me.started(main, CopyRightActivity.class);
        me.findViewById(R.id.customer_service).performClick();
        Me.started(main, CustomerServiceActivity.class);
        me.findViewById(R.id.ohter_into).performClick();
        Me.started(main, OtherIntoActivity.class);
        assertEquals(View.VISIBLE, me.findViewById(R.id.btn_enginnermode).getVisibility());
        me.findViewById(R.id.btn_enginnermode).performClick();
        Intent engineer = Me.started(main, QAEngineerModeActivity.class);

        QAEngineerModeActivity qa = Robolectric.buildActivity(QAEngineerModeActivity.class, engineer).setup().get();
        // Clicking the force-update entry stores enableForceUpdate = true in the "QAENG"
        // preferences and rewrites the entry's label.
        qa.findViewById(R.id.tv_engineermode_forceUpdate).performClick();
        assertTrue(qa.getSharedPreferences("QAENG", 0).getBoolean("enableForceUpdate", false));
        assertEquals("裝置列表強制顯示更新：開", ((TextView) qa.findViewById(R.id.tv_engineermode_forceUpdate)).getText().toString());
    }

    // M1, M13 and the no-gid branch: a cold start signs the saved session in again, which takes
    // the notice away; signing out forgets the account, the QQ login and the data; the main
    // screen then sends the user to the sign-in screen.
    @Test
    public void signingOutLeadsToTheSignInScreen() throws Exception {
        server = Me.server();
        Me.signIn(server, Me.ann(1));
        // Stores a QQ login with an open id, so that sign-out can be seen removing it.
        ContractHelper.setQqLogin(Me.context(), new JSONObject().put("openid", "o"));
        // Clearing isAccountValidated makes the start sign the saved session in again. The wait
        // below holds until the invalidated notice is hidden.
        AppState.isAccountValidated = false;
        MainActivity main = Me.startMain();
        final View me = Me.meTab(main);
        Me.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.findViewById(R.id.text_invalidated).getVisibility() == View.GONE;
            }
        });
        // Exit clears the gid preference, the stored QQ login and every DeviceInfo2 row, then
        // starts MainActivity again.
        me.findViewById(R.id.exit).performClick();
        assertEquals("", Me.context().getSharedPreferences("CurrentAccount", 0).getString("gid", ""));
        assertNull(ContractHelper.getQqLogin(Me.context()));
        assertTrue(Me.db().getDeviceInfo2List().isEmpty());
        Intent restart = Me.started(main, MainActivity.class);

        // The restarted screen finds no gid, so it finishes at once and starts LoginActivity
        // instead.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(again.isFinishing());
        Me.started(again, LoginActivity.class);
    }
}
