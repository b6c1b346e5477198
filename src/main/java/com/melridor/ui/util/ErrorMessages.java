package com.melridor.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.fit.ncsist.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Error texts and the small display helpers the screens share. Every method may be called from any
 * thread; what touches the screen runs on the UI thread.
 */
public class ErrorMessages {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Shows the error's text (see getMessage) as a toast on the app context. */
    public static void showError(int code, String msg) {
        final Context context = AlarmScheduler.getAppContext();
        if (context == null) return;
        final String text = getMessage(code, msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The text for an error: the app's string named ERR_&lt;code&gt;_… (code with three digits) if there
     * is one, else the message given, else "Error &lt;code&gt;".
     */
    public static String getMessage(int code, String msg) {
        Context context = AlarmScheduler.getAppContext();
        String prefix = String.format(Locale.US, "ERR_%03d_", code);
        if (context != null) {
            for (Field field : R.string.class.getFields()) {
                if (field.getName().startsWith(prefix)) {
                    try {
                        return context.getString(field.getInt(null));
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(msg)) return msg;
        return context != null ? context.getString(R.string.ui_error_code, code) : "Error " + code;
    }

    /** Creates and shows a dialog without a title that holds content. Call on the UI thread. */
    public static Dialog createDialog(View content, boolean cancelable) {
        Dialog dialog = new Dialog(content.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        return dialog;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The date label of the health pages, e.g. "2017-03-05 (Sun)". */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd (E)", Locale.getDefault()).format(date);
    }

    /** The month label of the calendar, e.g. "2017-03". */
    public static String formatMonth(Date date) {
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(date);
    }

    /**
     * A duration in seconds as "H:MM:SS" when withHours is true, else as "M:SS" (minutes may pass
     * 59). For example 3725 s gives "1:02:05", or "62:05" without hours.
     */
    public static CharSequence formatDuration(long seconds, boolean withHours) {
        long s = seconds % 60;
        if (withHours) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, s);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, s);
    }

    /** Calendar days from first to second in the default zone (0 = the same day, 1 = the next day). */
    public static int daysBetween(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        long dayA = Date.UTC(a.get(Calendar.YEAR) - 1900, a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long dayB = Date.UTC(b.get(Calendar.YEAR) - 1900, b.get(Calendar.MONTH), b.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return (int) ((dayB - dayA) / (24L * 60 * 60 * 1000));
    }

    /** Writes bitmap to file as PNG; true when written. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Saves the picture the view shows into the public Pictures folder and tells the media scanner. */
    public static boolean saveImage(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return false;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "IMG_" + System.currentTimeMillis() + ".png");
        if (!saveBitmap(((BitmapDrawable) drawable).getBitmap(), file)) return false;
        imageView.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }
}
