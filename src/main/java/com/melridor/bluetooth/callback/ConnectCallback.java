package com.melridor.bluetooth.callback;

/**
 * The result listener of a login or re-login.
 */
public class ConnectCallback {

    public interface ConnectResultListener {
        void onResult(boolean success);

        void onError(int code, String message);
    }
}
