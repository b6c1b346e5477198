/*
 * Stand-in for the server configuration class com.cloud.config.ServerUrls, which can't be had.
 * Written from its caller (DataUpdateApi): the base URLs of the account server come from the
 * SharedPreferences file "ServerUrls" (keys "BaseUrl", "SslBaseUrl", "QqBaseUrl"), which runs and
 * tests point at the replacement server on this machine. There is no built-in outside host: an
 * unset "BaseUrl" means http://127.0.0.1:8080/, and an unset "SslBaseUrl" or "QqBaseUrl" means
 * the "BaseUrl" value.
 */
package com.cloud.config;

import android.content.Context;

public class ServerUrls {

    public static final String PREFS = "ServerUrls";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    public static String getBaseUrl(Context context) {
        return withSlash(context.getSharedPreferences(PREFS, 0).getString("BaseUrl", DEFAULT_BASE_URL));
    }

    public static String getSslBaseUrl(Context context) {
        return withSlash(context.getSharedPreferences(PREFS, 0).getString("SslBaseUrl", getBaseUrl(context)));
    }

    /** Stands for the QQ open API host that DataUpdateApi.reportSteps posts to. */
    public static String getQqBaseUrl(Context context) {
        return withSlash(context.getSharedPreferences(PREFS, 0).getString("QqBaseUrl", getBaseUrl(context)));
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
