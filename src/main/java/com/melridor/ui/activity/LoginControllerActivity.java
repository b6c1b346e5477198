package com.melridor.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melridor.bluetooth.pairing.LoginController;

/**
 * Base of the screens that sign in with a third-party account through loginController. It sets no
 * content view or title, so subclasses may still request window features.
 */
public class LoginControllerActivity extends FragmentActivity {

    public LoginController loginController = new LoginController();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginController.onActivityResult(requestCode, resultCode, data);
    }
}
