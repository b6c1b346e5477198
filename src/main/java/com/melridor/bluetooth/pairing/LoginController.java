package com.melridor.bluetooth.pairing;

import android.app.Activity;
import android.content.Intent;

import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.contract.ContractHelper;

import org.json.JSONException;
import org.json.JSONObject;

import qq.signin.QqSignIn;

/**
 * Signs in with a third-party account and keeps the result: a QQ sign-in is stored as the QQ login
 * ({"openid", "access_token", "expires_in"}, see ContractHelper.getQqLogin), which the screens then
 * send to the server.
 */
public class LoginController {

    public void login(LoginType.PlatformType type, final Activity activity, final ConnectCallback.ConnectResultListener listener) {
        switch (type) {
            case QQ:
                QqSignIn.signIn(activity, new QqSignIn.Listener() {
                    @Override
                    public void onSignedIn(String openId, String accessToken, long expiresIn) {
                        JSONObject login = new JSONObject();
                        try {
                            login.put("openid", openId);
                            login.put("access_token", accessToken);
                            login.put("expires_in", expiresIn);
                        } catch (JSONException e) {
                            listener.onError(-1, e.toString());
                            return;
                        }
                        ContractHelper.setQqLogin(activity, login);
                        listener.onResult(true);
                    }

                    @Override
                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }
                });
                break;
        }
    }

    /** The hosting activity passes its results here, where a sign-in screen answers. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        QqSignIn.onActivityResult(requestCode, resultCode, data);
    }
}
