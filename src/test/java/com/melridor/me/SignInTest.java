/*
 * Robolectric tests cover LoginActivity and the notice screen it opens. signingIn runs a full
 * sign-in against a local AccountServer, first with one failed profile read and then with a
 * successful one. It checks what lands in the "CurrentAccount" and "LoginHistory" preferences and
 * which screen starts next. theSavedAccounts seeds "LoginHistory" directly as a JSON array and
 * works the history list. theNotice opens EnvironmentIntroductionActivity for a result, clicks
 * links found by spanAt and hands each result code back to the sign-in screen.
 */
package com.melridor.me;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.server.AccountServer;
import com.melridor.account.UserAccount;
import com.melridor.contract.AppState;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.EnvironmentIntroductionActivity;
import com.melridor.ui.activity.LoginActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SetUserDataActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A6, A7: the sign-in screen, its saved accounts and its notice. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Builds an account with only a name and a password; its JSON form is what the history list
     * stores.
     */
    private static UserAccount saved(String name, String password) {
        UserAccount account = new UserAccount();
        account.setUserName(name);
        account.setPassword(password);
        return account;
    }

    // A6: an account the server knows signs in, is kept in the history and, with no nickname yet,
    // goes on to the profile set-up. A profile read that fails first keeps no sign-in: a start
    // then opens the sign-in screen.
    @Test
    public void signingIn() throws Exception {
        AccountServer server = Me.server();
        try {
            // The gid the server assigns is compared below with what the app keeps.
            int gid = server.addAccount("ann@example.com", "secret");
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.et_login_account)).setText("ann@example.com");
            ((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
            // Only the next call to this path fails, with status 500, so the first click fails and
            // the second one succeeds.
            server.failNext("runApp/profile", 500);
            login.findViewById(R.id.btn_login).performClick();
            // The failed attempt ends with a toast, and waiting for it keeps the second click from
            // overlapping the first.
            Me.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.shownToastCount() > 0;
                }
            });
            // A newly started MainActivity must send the user to sign-in, which shows that the
            // failed attempt stored no account.
            Me.started(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
            login.findViewById(R.id.btn_login).performClick();
            Me.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return login.isFinishing();
                }
            });
            // The gid is stored as a string, hence String.valueOf.
            assertEquals(String.valueOf(gid), login.getSharedPreferences("CurrentAccount", 0).getString("gid", ""));
            assertTrue(AppState.isAccountValidated);
            Intent setUp = Me.started(login, SetUserDataActivity.class);
            // Here the set-up is asked to open the main screen when it finishes, unlike the direct
            // launch in SetUserDataTest.
            assertTrue(setUp.getBooleanExtra("isNeedToStartMainActivity", false));

            JSONArray history = new JSONArray(login.getSharedPreferences("LoginHistory", 0).getString("accounts", "[]"));
            UserAccount kept = new UserAccount();
            // The newest sign-in is read from the first entry of the stored array.
            kept.fromJSON(history.getJSONObject(0));
            assertEquals("ann@example.com", kept.getUserName());
            assertEquals(gid, kept.getGid());
            // The avatar URL encodes the slashes of its resource path: for gid 7 it ends in
            // "app/get/res/profiles%2F7%2Fphoto.thumb.jpg".
            assertEquals(server.baseUrl() + "app/get/res/profiles%2F" + gid + "%2Fphoto.thumb.jpg", kept.getAvatarUrl());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    // A6: a saved account fills the fields when picked; its delete icon forgets it.
    @Test
    public void theSavedAccounts() throws Exception {
        JSONArray saved = new JSONArray();
        // Going through toJSONString gives entries in the same form the screen reads back.
        saved.put(new JSONObject(saved("ann@example.com", "a").toJSONString()));
        saved.put(new JSONObject(saved("bob@example.com", "b").toJSONString()));
        Me.context().getSharedPreferences("LoginHistory", 0).edit().putString("accounts", saved.toString()).commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView list = (ListView) login.findViewById(R.id.lv_login_history);
        // Position and id 1 select the second saved entry, bob, whose name and password then fill
        // the fields.
        list.performItemClick(null, 1, 1);
        assertEquals("bob@example.com", Me.text(login.getWindow().getDecorView(), R.id.et_login_account));
        assertEquals("b", Me.text(login.getWindow().getDecorView(), R.id.et_login_password));

        // The row for position 1 is built straight from the adapter. Its delete icon removes the
        // entry both from the list and from the stored preference.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(login.getSharedPreferences("LoginHistory", 0).getString("accounts", "").contains("bob@example.com"));
    }

    private static ClickableSpan spanAt(EnvironmentIntroductionActivity intro, int id, int offset) {
        Spanned text = (Spanned) ((TextView) intro.findViewById(id)).getText();
        // The offset must fall inside a link's text; if no ClickableSpan covers it, indexing [0]
        // throws.
        return text.getSpans(offset, offset + 1, ClickableSpan.class)[0];
    }

    // A7: the notice's "Leave" (94) leaves the sign-in screen too; "Agree" (87) comes back to it.
    @Test
    public void theNotice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intro text opens the notice for a result, so its result code can be passed back to
        // the sign-in screen.
        login.findViewById(R.id.tv_login_intro).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(EnvironmentIntroductionActivity.class.getName(), opened.intent.getComponent().getClassName());

        EnvironmentIntroductionActivity intro = Robolectric.buildActivity(EnvironmentIntroductionActivity.class, opened.intent).setup().get();
        spanAt(intro, R.id.tv_env_intro_a2, 57).onClick(null);
        assertEquals(87, shadowOf(intro).getResultCode());
        // Delivers the notice's result as the system would when the notice returns.
        shadowOf(login).receiveResult(opened.intent, 87, null);
        assertFalse(login.isFinishing());

        // A new notice instance is built from the same intent for the second choice.
        intro = Robolectric.buildActivity(EnvironmentIntroductionActivity.class, opened.intent).setup().get();
        spanAt(intro, R.id.tv_env_intro_select, 14).onClick(null);
        assertEquals(94, shadowOf(intro).getResultCode());
        shadowOf(login).receiveResult(opened.intent, 94, null);
        assertTrue(login.isFinishing());

        // This link is clicked on the notice kept from the second round.
        spanAt(intro, R.id.tv_env_intro_a1, 160).onClick(null);
        Intent mail = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The mail carries only a subject and no recipient.
        assertTrue(mail.getData().toString().startsWith("mailto:?subject="));
    }
}
