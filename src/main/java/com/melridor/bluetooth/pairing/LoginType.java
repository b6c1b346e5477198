package com.melridor.bluetooth.pairing;

/**
 * The third-party accounts LoginController can sign in with.
 */
public class LoginType {
    public enum PlatformType {
        QQ
    }
}
