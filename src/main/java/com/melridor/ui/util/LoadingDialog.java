package com.melridor.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.melridor.fit.ncsist.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one app-wide "please wait" dialog. Every method may be called from any thread: the state
 * changes at once, and the dialog itself is shown, changed and hidden on the UI thread; the last
 * show or hide called wins. Showing it again replaces the one on screen.
 */
public class LoadingDialog {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;
    private static volatile DialogInterface.OnCancelListener cancelListener;
    /** Counts show and hide calls, so a posted one that a later call overtook does nothing. */
    private static final AtomicInteger calls = new AtomicInteger();

    public static void show(final Context context, final boolean cancelable) {
        // A listener belongs to one showing; set it after show.
        cancelListener = null;
        final int call = calls.incrementAndGet();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (call != calls.get()) return;
                dismiss();
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.ui_loading));
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        DialogInterface.OnCancelListener listener = cancelListener;
                        if (listener != null) listener.onCancel(d);
                    }
                });
                dialog.show();
            }
        });
    }

    public static void hide() {
        final int call = calls.incrementAndGet();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (call != calls.get()) return;
                dismiss();
            }
        });
    }

    public static void updateMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) dialog.setMessage(message);
            }
        });
    }

    /** Called when the user cancels the dialog now showing (or being shown). */
    public static void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    private static void dismiss() {
        if (dialog == null) return;
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // The window it was attached to is already gone (or its looper was reset under it).
        }
        dialog = null;
    }

    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }
}
