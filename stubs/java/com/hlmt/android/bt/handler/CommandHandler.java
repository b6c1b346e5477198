/*
 * Stand-in for com.hlmt.android.bt.handler.CommandHandler of the hlmt blood-pressure-meter library:
 * an android.os.Handler on the main looper that receives the results of the commands sent to the
 * meter. Messages posted to it that are not the library's own go to onOtherMessage.
 */
package com.hlmt.android.bt.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.model.data.RecordInfo;
import com.hlmt.model.data.RecordSet;

public abstract class CommandHandler extends Handler {

    public CommandHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        onOtherMessage(msg);
    }

    public abstract void onCurrentUserSet(BTInfo info, int user);

    public abstract void onSetCurrentUserTimeout(BTInfo info, int user);

    public abstract void onDeleteRecordsFailed(BTInfo info, int count);

    public abstract void onRecordsDeleted(BTInfo info, int count);

    public abstract void onReadRecordsTimeout(BTInfo info);

    public abstract void onTimestampUpdateTimeout(BTInfo info);

    public abstract void onTimestampUpdated(BTInfo info);

    public abstract void onOtherMessage(Message message);

    public abstract void onError(String message);

    public abstract void onRecordsReceived(BTInfo info, RecordInfo recordInfo, RecordSet recordSet);
}
