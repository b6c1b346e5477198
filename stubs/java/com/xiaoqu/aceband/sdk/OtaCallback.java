/*
 * Stand-in for com.xiaoqu.aceband.sdk.OtaCallback of the aceband library (the Care 2 HR band's vendor
 * SDK), written from DfuController's override: the steps of a firmware update (see BandSdk.startOta).
 */
package com.xiaoqu.aceband.sdk;

public interface OtaCallback {
    void onPrepareUpdate(String message);

    void onStart(String message);

    void onProgress(int percent);

    void onSuccess();

    void onFailed(String message);

    void onPostUpdateRestart(String message);
}
