package com.melridor.sync.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.contract.ContractHelper;
import com.melridor.sync.api.DataUpdateApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the account server through DataUpdateApi, with the account and password or with
 * the stored token, and keeps the result in prefs "CurrentAccount": "AuthToken" (sent as the
 * Cookie of every request) and "gid" (the user id). The account and password it signs in with
 * are kept there as well ("Account", "Password"). Each sign-in runs on its own thread, and the
 * listener is called on that thread.
 */
public class AuthRetryHelper {

    private static final String PREFS = "CurrentAccount";

    public AuthRetryHelper() {
    }

    /** True when an account and password are stored (otherwise only a token can be used). */
    public boolean isAccountLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        return prefs.getString("Account", "").length() > 0 && prefs.getString("Password", "").length() > 0;
    }

    public String getAccount(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString("Account", "");
    }

    public String getPassword(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString("Password", "");
    }

    public String getToken(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString("AuthToken", "");
    }

    /**
     * Signs in with account and password; on success they are stored with the new token and gid.
     */
    public void loginWithAccount(final Context context, final String account, final String password,
                                 final ConnectCallback.ConnectResultListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    DataUpdateApi api = new DataUpdateApi(context);
                    api.login(account, password, new SignInResult(context, listener) {
                        @Override
                        void store(SharedPreferences.Editor editor) {
                            editor.putString("Account", account);
                            editor.putString("Password", password);
                        }
                    });
                } catch (Exception e) {
                    reportError(context, e, listener);
                }
            }
        }.start();
    }

    /**
     * Signs in with the stored token; on success the new token and gid are stored.
     */
    public void loginWithToken(final Context context, final String token, final ConnectCallback.ConnectResultListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    DataUpdateApi api = new DataUpdateApi(context);
                    api.loginWithToken(token, new SignInResult(context, listener));
                } catch (Exception e) {
                    reportError(context, e, listener);
                }
            }
        }.start();
    }

    /**
     * 601 without a network, else 609 with the exception text (as DataRepository reports).
     */
    private void reportError(Context context, Exception e, ConnectCallback.ConnectResultListener listener) {
        if (!ContractHelper.isNetworkAvailable(context)) {
            listener.onError(601, "");
        } else {
            listener.onError(609, e.toString());
        }
    }

    /**
     * Stores {"token", "gid"} of a successful sign-in and reports it.
     */
    private static class SignInResult implements CommentListeners.GroupRequestCallback {
        private final Context context;
        private final ConnectCallback.ConnectResultListener listener;

        SignInResult(Context context, ConnectCallback.ConnectResultListener listener) {
            this.context = context;
            this.listener = listener;
        }

        void store(SharedPreferences.Editor editor) {
        }

        @Override
        public void onSuccess(String json) {
            try {
                JSONObject result = new JSONObject(json);
                SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
                editor.putString("AuthToken", result.getString("token"));
                editor.putString("gid", String.valueOf(result.getInt("gid")));
                store(editor);
                editor.commit();
            } catch (JSONException e) {
                listener.onError(609, e.toString());
                return;
            }
            listener.onResult(true);
        }

        @Override
        public void onError(int code, String message) {
            listener.onError(code, message);
        }
    }
}
