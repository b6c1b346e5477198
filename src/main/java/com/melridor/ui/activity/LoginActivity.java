/*
 * Signs a user in, remembers the account, and moves on to profile set-up or the main screen.
 * onCreate loads the history into the list that the accounts field and the adapter share. login
 * calls AuthRetryHelper and then reads the cloud profile. Only when that profile arrives does
 * signedIn move the account to the top, save the list and start the next screen. saveAccounts is
 * the one writer of the history, called by signedIn and onDelete.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melridor.account.DeviceInfo2;
import com.melridor.account.UserAccount;
import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.AppState;
import com.melridor.fit.ncsist.R;
import com.melridor.sync.auth.AuthRetryHelper;
import com.melridor.ui.adapter.LoginHistoryAdapter;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in screen: account and password, signed in through AuthRetryHelper. The accounts that
 * signed in here are kept as UserAccount JSON (prefs "LoginHistory", key "accounts") and listed
 * with LoginHistoryAdapter: a pick fills the fields, the delete icon forgets the account. After
 * signing in, the profile is read from the cloud; one without a nickname goes through the profile
 * set-up first. The notice link opens EnvironmentIntroductionActivity: "Leave" (94) leaves this
 * screen too, "Agree" (87) comes back to it.
 */
public class LoginActivity extends FragmentActivity implements LoginHistoryAdapter.DeleteCallback {

    /**
     * Request code matched in onActivityResult for the notice screen.
     */
    private static final int REQUEST_INTRO = 1;

    /**
     * The same list the adapter shows; signedIn puts the latest account first.
     */
    private final List<UserAccount> accounts = new ArrayList<UserAccount>();
    private LoginHistoryAdapter adapter;
    private EditText accountEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountEdit = (EditText) findViewById(R.id.et_login_account);
        passwordEdit = (EditText) findViewById(R.id.et_login_password);

        try {
            // A missing key reads as "[]", so the list starts empty.
            JSONArray saved = new JSONArray(getSharedPreferences("LoginHistory", 0).getString("accounts", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                UserAccount account = new UserAccount();
                account.fromJSON(saved.getJSONObject(i));
                accounts.add(account);
            }
        } catch (JSONException e) {
            // An unreadable history lists nothing.
        }
        adapter = new LoginHistoryAdapter(accounts, this, this);
        ListView historyList = (ListView) findViewById(R.id.lv_login_history);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fills both fields; signing in still needs the button.
                accountEdit.setText(accounts.get(position).getUserName());
                passwordEdit.setText(accounts.get(position).getPassword());
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, without trimming.
                login(accountEdit.getText().toString(), passwordEdit.getText().toString());
            }
        });
        findViewById(R.id.tv_login_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, EnvironmentIntroductionActivity.class), REQUEST_INTRO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves this screen open.
        if (requestCode == REQUEST_INTRO && resultCode == 94) {
            finish();
        }
    }

    @Override
    public void onDelete(int position) {
        // The adapter's position indexes this same list, so the row and the stored history stay in
        // step.
        accounts.remove(position);
        saveAccounts();
    }

    private void login(final String account, final String password) {
        LoadingDialog.show(this, false);
        new AuthRetryHelper().loginWithAccount(this, account, password, new ConnectCallback.ConnectResultListener() {
            @Override
            public void onResult(boolean success) {
                AppState.isAccountValidated = true;
                // The cloud profile decides the next screen in signedIn.
                new DataRepository().getDeviceInfo2(LoginActivity.this, DataRepository.DataSource.Cloud, new DataCallbacks.Listener() {
                    @Override
                    public void onSuccess(final DeviceInfo2 profile) {
                        // The screen change and the dialog hiding run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.hide();
                                signedIn(account, password, profile);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Without a profile the sign-in is not kept, so the next start comes here again.
                        getSharedPreferences("CurrentAccount", 0).edit().clear().commit();
                        LoadingDialog.hide();
                        ErrorMessages.showError(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.hide();
                ErrorMessages.showError(code, message);
            }
        });
    }

    /** Keeps the account at the top of the history and goes on to the set-up or the main screen. */
    private void signedIn(String account, String password, DeviceInfo2 profile) {
        UserAccount user = new UserAccount();
        user.setUserName(account);
        user.setPassword(password);
        // gid comes from the CurrentAccount preferences and is "0" when absent.
        user.setGidAndAvatar(this, Integer.parseInt(getSharedPreferences("CurrentAccount", 0).getString("gid", "0")));
        user.setLastUpdateTime(System.currentTimeMillis());
        // Walks backwards so removals do not skip entries; every older copy with this name goes,
        // and the fresh one is put first.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).getUserName().equals(account)) accounts.remove(i);
        }
        accounts.add(0, user);
        saveAccounts();

        // An empty nickname sends the user to SetUserDataActivity with the avatar URL and
        // isNeedToStartMainActivity set true; otherwise MainActivity opens.
        if (profile.getNickname().isEmpty()) {
            startActivity(new Intent(this, SetUserDataActivity.class)
                    .putExtra("isNeedToStartMainActivity", true)
                    .putExtra("photoUrl", user.getAvatarUrl()));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Either way this screen closes.
        finish();
    }

    private void saveAccounts() {
        JSONArray saved = new JSONArray();
        for (UserAccount account : accounts) {
            try {
                // Going through the string gives a JSONObject, so the array holds a nested object
                // and not a quoted string.
                saved.put(new JSONObject(account.toJSONString()));
            } catch (JSONException e) {
                // toJSONString always gives an object.
            }
        }
        // Rewrites the whole history, then refreshes the rows from the same list.
        getSharedPreferences("LoginHistory", 0).edit().putString("accounts", saved.toString()).apply();
        adapter.notifyDataSetChanged();
    }
}
