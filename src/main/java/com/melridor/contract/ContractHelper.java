package com.melridor.contract;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.AppState.PermissionType;
import com.melridor.customizeclass.ScanRecord;
import com.melridor.database.DatabaseHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.DeviceSyncHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tw.com.anythingbetter.net.AnyRestClient;
import tw.com.anythingbetter.net.AnyRestClientWithoutSSL;

/**
 * The app's shared helpers: the local database and the sync controller, dates and units, bytes,
 * device names, permissions, network, the stored QQ login, and the camera the band fires.
 */
public class ContractHelper {

    /** Where a picture taken from the band is saved. */
    public static String picturePath = new File(android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_PICTURES), "MelriDor/remote_camera.jpg").getAbsolutePath();

    private static Camera camera;

    // ******************** Database and sync controller ******************** //

    public static DatabaseHelper getInstance(Context context) {
        return DatabaseHelper.getInstance(context);
    }

    public static DeviceSyncHelper getController(Activity activity) {
        return DeviceSyncHelper.getInstance(activity);
    }

    // ******************** Dates ******************** //

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getDayEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStart(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The night of a date runs from 21:00 of the day before to 21:00 of the date. This returns
     * its start as the midnight it is counted from (the start of the day before); DataRepository
     * adds the 21 hours.
     */
    public static Date getSleepDayStart(Date date) {
        return addTime(getDayStart(date), Calendar.DAY_OF_MONTH, -1);
    }

    /** The end of the night of a date, as the midnight it is counted from (see getSleepDayStart). */
    public static Date getSleepDayEnd(Date date) {
        return getDayStart(date);
    }

    /** 00:00 of the first day of the date's week (the locale's first day of the week). */
    public static Date getWeekStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStart(date));
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar.getTime();
    }

    public static Date addTime(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // ******************** Units ******************** //

    /** A height in cm: "170 cm", or feet and inches such as 5'7". */
    public static String formatHeight(Context context, float height, boolean metric) {
        if (metric) {
            return String.format(Locale.getDefault(), "%d cm", Math.round(height));
        }
        int inches = Math.round(height / 2.54f);
        return String.format(Locale.getDefault(), "%d'%d\"", inches / 12, inches % 12);
    }

    /** A weight in kg, in kg or lb, with one decimal. */
    public static String formatWeight(Context context, float weight, boolean metric, boolean withUnit) {
        float value = metric ? weight : weight * 2.2046226f;
        String text = String.format(Locale.getDefault(), "%.1f", value);
        return withUnit ? text + " " + (metric ? "kg" : "lb") : text;
    }

    /**
     * A distance in metres: km or mi with two decimals, except swimming (sport type 3), which
     * shows whole m or yd.
     */
    public static String formatDistance(Context context, double distance, boolean metric, int sportType, boolean withUnit) {
        String text;
        if (sportType == 3) {
            text = String.format(Locale.getDefault(), "%d", Math.round(metric ? distance : distance / 0.9144));
        } else {
            text = String.format(Locale.getDefault(), "%.2f", metric ? distance / 1000 : distance / 1609.344);
        }
        return withUnit ? text + " " + formatUnit(metric, sportType) : text;
    }

    /** A step distance in metres, in km or mi with two decimals. */
    public static String formatStepDistance(Context context, int distance, boolean metric, boolean withUnit) {
        return formatDistance(context, distance, metric, 1, withUnit);
    }

    /** The unit formatDistance uses for a sport type. */
    public static String formatUnit(boolean metric, int sportType) {
        if (sportType == 3) {
            return metric ? "m" : "yd";
        }
        return metric ? "km" : "mi";
    }

    // ******************** Bytes ******************** //

    public static byte[] toIntBytes(int value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    public static byte[] shortToBytes(int value, ByteOrder order) {
        return ByteBuffer.allocate(2).order(order).putShort((short) value).array();
    }

    /** "A5" -> "10100101": four bits for each hex digit, most significant first. */
    public static String hexToBinary(String hex) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            String digit = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
            for (int j = digit.length(); j < 4; j++) {
                bits.append('0');
            }
            bits.append(digit);
        }
        return bits.toString();
    }

    /** "10100101" -> (byte) 0xA5, most significant bit first. */
    public static byte binaryToByte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * A dotted value such as "192.168.0.1" -> one byte for each part. A value that is not made of
     * numbers gives an empty array.
     */
    public static byte[] parseAddress(String address) {
        if (address == null) {
            return new byte[0];
        }
        String[] parts = address.trim().split("\\.");
        byte[] result = new byte[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                int value = Integer.parseInt(parts[i].trim());
                if (value < 0 || value > 255) {
                    return new byte[0];
                }
                result[i] = (byte) value;
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return result;
    }

    /**
     * Reads the service UUIDs (16, 32 and 128 bit lists) of a BLE advertisement; null for no data.
     */
    public static ScanRecord parseScanRecord(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<UUID> uuids = new ArrayList<UUID>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int dataStart = index + 2;
            int dataLength = length - 1;
            int size = 0;
            if (type == 0x02 || type == 0x03) {
                size = 2;
            } else if (type == 0x04 || type == 0x05) {
                size = 4;
            } else if (type == 0x06 || type == 0x07) {
                size = 16;
            }
            for (int offset = 0; size > 0 && offset + size <= dataLength; offset += size) {
                uuids.add(toUuid(scanRecord, dataStart + offset, size));
            }
            index += length + 1;
        }
        return new ScanRecord(uuids.isEmpty() ? null : uuids);
    }

    private static UUID toUuid(byte[] data, int start, int size) {
        if (size == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(data, start, 16).order(ByteOrder.LITTLE_ENDIAN);
            long least = buffer.getLong();
            long most = buffer.getLong();
            return new UUID(most, least);
        }
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[start + i] & 0xFF);
        }
        // The short forms sit in the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB.
        return new UUID((value << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    // ******************** Devices ******************** //

    /** The stored device name of a model, e.g. "MelriDor_CAREXe" or "GoWatch820i". */
    public static String getDeviceTypeName(DeviceType2 type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case MelriDorCare:
                return "MelriDor_CARE";
            case MelriDorCareX:
                return "MelriDor_CAREX";
            case MelriDorCareXHR:
                return "MelriDor_CAREXPlusHR";
            case MelriDorCareXe:
                return "MelriDor_CAREXe";
            case MelriDorCareXc:
                return "MelriDor_CAREXc";
            case MelriDorCareXu:
                return "MelriDor_CAREXu";
            case MelriDorCareXz:
                return "MelriDor_CAREXz";
            case MelriDorCareOne:
                return "MelriDor_CAREONE";
            case MelriDorCare2HR:
                return "MelriDor_CARE2";
            case MelriDorFit:
                return "MelriDor_Fit";
            case MelriDorFitPlus:
                return "MelriDor_FitPlus";
            case MelriDorPulse:
                return "MelriDor_BloodPressureMonitor";
            case GoWatch820i:
            case GoWatch820iSupportNotification:
                return "GoWatch820i";
            default:
                // GoWatchXPRO, GoWatchXPRO2, GoWatch110i, GoWatch110iPlus, GoWatch790, CareWatch,
                // SpovanPilot are stored under their own names.
                return type.name();
        }
    }

    /**
     * The model stored under a device name; supportNotification picks the 820i that shows
     * notifications. Null for an unknown name.
     */
    public static DeviceType2 getDeviceType(String typeName, boolean supportNotification) {
        if ("GoWatch820i".equals(typeName)) {
            return supportNotification ? DeviceType2.GoWatch820iSupportNotification : DeviceType2.GoWatch820i;
        }
        for (DeviceType2 type : DeviceType2.values()) {
            if (type != DeviceType2.GoWatch820iSupportNotification && getDeviceTypeName(type).equals(typeName)) {
                return type;
            }
        }
        return null;
    }

    /** The name shown for a stored device name; the name itself when the model is unknown. */
    public static String getDeviceDisplayName(Context context, String deviceName) {
        DeviceType2 type = getDeviceType(deviceName, false);
        if (type == null) {
            return deviceName;
        }
        switch (type) {
            case MelriDorCare:
                return context.getString(R.string.String_MelriDor_Care);
            case MelriDorCareX:
                return context.getString(R.string.String_MelriDor_Care_X);
            case MelriDorCareXHR:
                return context.getString(R.string.String_MelriDor_Care_X_HR);
            case MelriDorCareXe:
                return context.getString(R.string.String_MelriDor_Care_Xe);
            case MelriDorCareXc:
                return context.getString(R.string.String_MelriDor_Care_Xc);
            case MelriDorCareXu:
                return context.getString(R.string.String_MelriDor_Care_Xu);
            case MelriDorCareXz:
                return context.getString(R.string.String_MelriDor_Care_Xz);
            case MelriDorCareOne:
                return context.getString(R.string.String_MelriDor_Care_One);
            case MelriDorCare2HR:
                return context.getString(R.string.String_MelriDor_Care_2_HR);
            case MelriDorFit:
                return context.getString(R.string.String_MelriDor_Fit);
            case MelriDorFitPlus:
                return context.getString(R.string.String_MelriDor_FitPlus);
            case MelriDorPulse:
                return context.getString(R.string.String_MelriDor_Pulse);
            case GoWatch820i:
                return context.getString(R.string.String_GoWatch_820i);
            case GoWatchXPRO:
                return context.getString(R.string.String_GoWatch_X_PRO);
            case GoWatchXPRO2:
                return context.getString(R.string.String_GoWatch_XPRO2);
            case GoWatch110i:
                return context.getString(R.string.String_GoWatch_110i);
            case GoWatch110iPlus:
                return context.getString(R.string.String_GoWatch_110i_Plus);
            case GoWatch790:
                return context.getString(R.string.String_GoWatch_790);
            case CareWatch:
                return context.getString(R.string.String_GoWatch_Care_Watch);
            case SpovanPilot:
                return context.getString(R.string.String_SpovanPilot);
            default:
                return deviceName;
        }
    }

    /** The toast text for a busy state of the sync controller. */
    public static String getStateMessage(Context context, int busyState) {
        if (busyState == DeviceSyncHelper.STATE_SYNCING) {
            return context.getString(R.string.data_state_syncing);
        }
        return context.getString(R.string.data_state_idle);
    }

    // ******************** Receivers ******************** //

    /** Unregisters the receiver; a null one or one that is not registered is ignored. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered.
        }
    }

    /** Unregisters the local receiver; a null one or one that is not registered is ignored. */
    public static void unregisterReceiver(LocalBroadcastManager manager, BroadcastReceiver receiver) {
        if (manager == null || receiver == null) {
            return;
        }
        manager.unregisterReceiver(receiver);
    }

    // ******************** Permissions ******************** //

    private static String[] permissionsOf(PermissionType type) {
        switch (type) {
            case location:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case storage:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            case camera:
                return new String[]{Manifest.permission.CAMERA};
            case phone:
                return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};
            case sms:
                return new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
            default:
                return new String[]{Manifest.permission.READ_CONTACTS};
        }
    }

    private static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the permission is granted. Otherwise it is requested, and the answer reaches the
     * fragment's onRequestPermissionsResult with permissionRequestCodes[type.ordinal()].
     */
    public static boolean checkPermission(PermissionType type, Fragment fragment) {
        String[] permissions = permissionsOf(type);
        if (isGranted(fragment.getContext(), permissions)) {
            return true;
        }
        fragment.requestPermissions(permissions, AppState.permissionRequestCodes[type.ordinal()]);
        return false;
    }

    /**
     * True when the permission is granted. Otherwise it is requested, and the answer reaches the
     * activity's onRequestPermissionsResult with permissionRequestCodes[type.ordinal()].
     */
    public static boolean checkPermission(PermissionType type, Activity activity) {
        String[] permissions = permissionsOf(type);
        if (isGranted(activity, permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, AppState.permissionRequestCodes[type.ordinal()]);
        return false;
    }

    // ******************** Network and server ******************** //

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "MelriDor Fit/1.0 (Android 15; Pixel)": the app name and version, the system and model. */
    public static String userAgent(Context context, String appName) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // No version.
        }
        return appName + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** The Location of the client's last response (a 301/302). */
    public static String redirectUrl(AnyRestClient client) {
        return client.getResponseHeader("Location");
    }

    /** The Location of the client's last response (a 301/302). */
    public static String redirectUrl(AnyRestClientWithoutSSL client) {
        return client.getResponseHeader("Location");
    }

    /** The QQ app id sent as oauth_consumer_key: the "appid" of the stored QQ login, or "". */
    public static String getOauthConsumerKey(Context context) {
        JSONObject login = getQqLogin(context);
        return login == null ? "" : login.optString("appid");
    }

    // ******************** Account ******************** //

    /** Engineer mode is on in a debuggable build. */
    public static boolean isEngineerMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Signs the user out: forgets the account (prefs "CurrentAccount"), the QQ login and the
     * activity sync point, empties the local database, and starts the main screen afresh.
     */
    public static void logout(Activity activity) {
        activity.getSharedPreferences("CurrentAccount", 0).edit().clear().commit();
        setQqLogin(activity, null);
        activity.getSharedPreferences("listActivities", 0).edit().clear().commit();
        getInstance(activity).clearAll();
        AppState.isAccountValidated = false;
        Intent intent = new Intent().setClassName(activity, "com.melridor.ui.activity.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The sharing settings (prefs "SharingSettings"): {"QQSport": {…QQ login…}}; never null. */
    public static JSONObject getSharingSettings(Context context) {
        String text = context.getSharedPreferences("SharingSettings", 0).getString("SharingSettings", "{}");
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The stored QQ login (openid, access_token, …), or null when there is none. */
    public static JSONObject getQqLogin(Context context) {
        return getSharingSettings(context).optJSONObject("QQSport");
    }

    /** Stores the QQ login; null clears it. */
    public static void setQqLogin(Context context, JSONObject login) {
        JSONObject settings = getSharingSettings(context);
        if (login == null) {
            settings.remove("QQSport");
        } else {
            try {
                settings.put("QQSport", login);
            } catch (JSONException e) {
                return;
            }
        }
        context.getSharedPreferences("SharingSettings", 0).edit().putString("SharingSettings", settings.toString()).apply();
    }

    // ******************** Screen and camera ******************** //

    /**
     * The view drawn into a bitmap of its size. Unless transparent, the bitmap is white where the
     * view draws nothing.
     */
    public static Bitmap captureView(View view, boolean transparent) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!transparent) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isKeyguardLocked();
    }

    /** The camera the camera screen has open, or null. */
    public static synchronized Camera getCamera() {
        return camera;
    }

    /** Opens the camera for the camera screen; null when it can't be opened. */
    public static synchronized Camera openCamera(int cameraId) {
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                camera = null;
            }
        }
        return camera;
    }

    /** Closes the camera the camera screen opened. */
    public static synchronized void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** Takes a picture with the open camera and saves the JPEG at path. */
    public static synchronized void takePicture(Camera.ShutterCallback shutterCallback, final String path) {
        if (camera == null) {
            return;
        }
        camera.takePicture(shutterCallback, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                File file = new File(path);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // The picture is lost; the preview goes on.
                }
                taken.startPreview();
            }
        });
    }
}
