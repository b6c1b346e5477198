/*
 * Lets the user choose which notifications are forwarded, storing one boolean per key in a
 * SharedPreferences file chosen by the DeviceName extra. A worker thread reads the launchable
 * installed apps and sorts them by label, then hands them to the UI thread. There the row list is
 * rebuilt behind fixed rows: row 0 opens the notification access settings, and the phone row, the
 * SMS row and the apps follow only when access is enabled. Row checkbox states live in
 * checkedStates, keyed by row position, and are restored from the preferences on every rebuild.
 * Tapping a row flips its checkbox and writes the value under that row's key, and returning from
 * the access settings reloads the rows.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.bluetooth.pairing.NotificationAccessHelper;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationSetActivity extends BaseTitleActivity {

    /**
     * Request code used when opening the access settings; onActivityResult reacts only to this
     * value.
     */
    final private int notificationRequestCode = 9487;

    /**
     * Checked state per row position. Positions never put read as false in getView. It is cleared
     * on each rebuild, so its positions refer to the current packages list.
     */
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();

    /**
     * Rows backing the adapter. Row 0 is a placeholder for the access settings, and rows 1 and 2
     * (when present) are placeholders keyed Notification_Phone and Notification_SMS. The rest are
     * real packages. The list is changed only inside the UI-thread rebuild.
     */
    private List<PackageInfo> packages;
    private NotificationAdapter adapter;
    /**
     * Assigned in restoreNotificationStates, which runs only when access is enabled, that is only
     * when rows beyond row 0 exist to be clicked.
     */
    private SharedPreferences preferences;

    /**
     * Replaced in onCreate by the DeviceName extra; it picks both the preferences file and whether
     * the SMS and app rows are listed.
     */
    private String deviceName = "";

    /**
     * Size applied to every row icon except row 0, so app icons match the launcher icon; replaced
     * in onCreate.
     */
    private int iconHeight = 32;
    private int iconWidth = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_set);

        Intent intent = getIntent();
        deviceName = intent.getStringExtra("DeviceName");

        // Both branches load the launcher icon. Context.getDrawable needs API 21, so older
        // releases go through Resources.
        Drawable icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                getApplicationContext().getDrawable(R.mipmap.ic_launcher) :
                getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
        // The launcher icon's intrinsic size becomes the row icon size, with 96 as the fallback
        // when the icon cannot be loaded.
        iconHeight = icon != null ? icon.getIntrinsicHeight() : 96;
        iconWidth = icon != null ? icon.getIntrinsicWidth() : 96;

        // initView starts the background load, so the rows fill in after onCreate returns.
        initView();

        ContractHelper.checkPermission(AppState.PermissionType.phone, this);
        ContractHelper.checkPermission(AppState.PermissionType.sms, this);
        ContractHelper.checkPermission(AppState.PermissionType.contacts, this);
    }

    private void initView() {
        setTitle(getString(R.string.String_Notification));

        ListView listView = (ListView) findViewById(R.id.listview);

        packages = new ArrayList<PackageInfo>();
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is not a toggle: it opens the system notification access screen, and the
                // result comes back to onActivityResult under notificationRequestCode.
                if (position == 0) {
                    NotificationAccessHelper.openNotificationAccessSettings(NotificationSetActivity.this, notificationRequestCode);
                }
                else {
                    // The key is the fixed key for rows 1 and 2 and the package name for app rows,
                    // matching the keys restoreNotificationStates reads. For example, with access
                    // enabled and the full list, a tap on row 5 stores under the package name of
                    // the third app in label order.
                    String key = position == 1 ? "Notification_Phone" :
                            position == 2 ? "Notification_SMS" :
                                    packages.get(position).packageName;

                    // The checkbox in the tapped view is flipped directly. checkedStates is
                    // updated as well, so a recycled view redraws with the same value in getView.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.toggle();

                    boolean isChecked = checkBox.isChecked();
                    checkedStates.put(position, isChecked);
                    // apply writes asynchronously; the stored value equals isChecked.
                    preferences.edit().putBoolean(key, checkBox.isChecked()).apply();
                }
            }
        });

        loadInstalledApps();
    }

    /**
     * Reads the installed apps off the UI thread, then rebuilds the row list on it. Called on first
     * load and again after returning from the access settings.
     */
    private void loadInstalledApps() {

        // Package scanning, filtering and label sorting happen on this worker thread. Every change
        // to packages or checkedStates is posted to the UI thread below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown when the thread starts and hidden when it ends; the hide can
                // run before the posted rebuild does.
                LoadingDialog.show(NotificationSetActivity.this, true);

                PackageManager manager = NotificationSetActivity.this.getPackageManager();
                // applicationInfo on each result is used later for labels and icons.
                List<PackageInfo> apps = manager.getInstalledPackages(PackageManager.GET_META_DATA);

                // drop this app and packages without a launch intent
                List<PackageInfo> removed = new ArrayList();
                for (PackageInfo packageInfo : apps) {
                    // The name check ignores case. A package is kept only if it is not this app
                    // and the launcher can start it.
                    if (packageInfo.packageName.equalsIgnoreCase(NotificationSetActivity.this.getPackageName()) ||
                        manager.getLaunchIntentForPackage(packageInfo.packageName) == null) {
                        removed.add(packageInfo);
                    }
                }
                // Removal is done in a second pass because removing from apps inside its own for-each
                // would throw ConcurrentModificationException.
                for (PackageInfo packageInfo : removed)
                    apps.remove(packageInfo);

                // sort by label
                Collections.sort(apps, new Comparator<PackageInfo>() {
                    @Override
                    public int compare(PackageInfo info1, PackageInfo info2) {
                        return compareLabels(info1, info2);
                    }

                    // Both labels are loaded on every comparison. The order is plain
                    // String.compareTo, so it is case-sensitive, with ASCII uppercase before
                    // lowercase.
                    public int compareLabels(PackageInfo info1, PackageInfo info2) {
                        return info1.applicationInfo.loadLabel(getPackageManager()).toString().compareTo(
                                info2.applicationInfo.loadLabel(getPackageManager()).toString());
                    }
                });

                // The rows are rebuilt on the UI thread, where the list reads them, so a load that
                // overlaps another replaces its rows instead of adding to them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both collections are emptied here, on the UI thread, so a rebuild
                        // replaces the previous rows in one step as seen by the list.
                        packages.clear();
                        checkedStates.clear();

                        // Placeholder for row 0. Its packageName is not a real package, and
                        // getView shows this app's name for the row instead of this label.
                        PackageInfo info = new PackageInfo();
                        info.packageName = "NotificationAccess";
                        info.applicationInfo = new ApplicationInfo();
                        info.applicationInfo.name = NotificationSetActivity.this.getString(R.string.String_Notification);
                        packages.add(info);

                        // With access off, only row 0 is listed and shown unchecked; the phone,
                        // SMS and app rows appear only once access is granted.
                        if (NotificationAccessHelper.isNotificationAccessEnabled(getApplicationContext())) {
                            PackageInfo info_phone = new PackageInfo();
                            PackageInfo info_sms = new PackageInfo();

                            info_phone.packageName = "Notification_Phone";
                            info_phone.applicationInfo = new ApplicationInfo();
                            info_phone.applicationInfo.name = NotificationSetActivity.this.getString(R.string.String_Phone);
                            info_sms.packageName = "Notification_SMS";
                            info_sms.applicationInfo = new ApplicationInfo();
                            info_sms.applicationInfo.name = NotificationSetActivity.this.getString(R.string.String_SMS);

                            packages.add(info_phone);
                            // For MelriDor_CAREONE the list stops at the phone row: no SMS row and
                            // no apps.
                            if (!deviceName.equals("MelriDor_CAREONE")) {
                                packages.add(info_sms);
                                packages.addAll(apps);
                            }
                            // Restore runs after all rows are added because it matches stored keys
                            // against row positions in packages.
                            restoreNotificationStates();

                            adapter.notifyDataSetChanged();
                        }
                        else {
                            checkedStates.put(0, false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // Runs right after the rebuild is posted, not after it finishes.
                LoadingDialog.hide();
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Row 0 is set from the current access setting; the reload then clears and rebuilds every
        // row state, including this one.
        if (requestCode == notificationRequestCode) {
            checkedStates.put(0, NotificationAccessHelper.isNotificationAccessEnabled(getApplicationContext()));
            loadInstalledApps();
        }
    }

    /**
     * Picks the preferences file for the device name and seeds the phone and SMS keys. Each stored
     * boolean is then copied onto the row whose packageName equals its key, and row 0 is set from
     * the current access setting. A device name that matches no case leaves preferences as it was.
     */
    private void restoreNotificationStates() {

        switch (deviceName) {
            case "MelriDor_CARE":
                preferences = getSharedPreferences("NotificationForMelriDorCare", MODE_PRIVATE);
                break;

            case "MelriDor_CAREX":
                preferences = getSharedPreferences("NotificationForMelriDorCareX", MODE_PRIVATE);
                break;

            case "MelriDor_CAREXPlusHR":
                preferences = getSharedPreferences("NotificationForMelriDorCareXHR", MODE_PRIVATE);
                break;

            case "MelriDor_CAREXe":
                preferences = getSharedPreferences("NotificationForMelriDorCareXe", MODE_PRIVATE);
                break;

            case "MelriDor_CAREXc":
                preferences = getSharedPreferences("NotificationForMelriDorCareXc", MODE_PRIVATE);
                break;

            case "MelriDor_CAREXu":
                preferences = getSharedPreferences("NotificationForMelriDorCareXu", MODE_PRIVATE);
                break;

            case "MelriDor_CAREXz":
                preferences = getSharedPreferences("NotificationForMelriDorCareXz", MODE_PRIVATE);
                break;

            case "MelriDor_CAREONE":
                preferences = getSharedPreferences("NotificationForMelriDorCareOne", MODE_PRIVATE);
                break;

            case "MelriDor_CARE2":
                preferences = getSharedPreferences("NotificationForGOLiFECare2", MODE_PRIVATE);
                break;

            case "GoWatch820i":
                preferences = getSharedPreferences("NotificationForGoWatch820iSupportNotification", MODE_PRIVATE);
                break;

            case "GoWatchXPRO":
                preferences = getSharedPreferences("NotificationForGoWatchXPRO", MODE_PRIVATE);
                break;

            case "GoWatch110i":
                preferences = getSharedPreferences("NotificationForGoWatch110i", MODE_PRIVATE);
                break;

            case "GoWatch110iPlus":
                preferences = getSharedPreferences("NotificationForGoWatch110iPlus", MODE_PRIVATE);
                break;

            case "CareWatch":
                preferences = getSharedPreferences("NotificationForCareWatch", MODE_PRIVATE);
                break;

            case "SpovanPilot":
                preferences = getSharedPreferences("NotificationForSpovanPilot", MODE_PRIVATE);
                break;

            case "GoWatchXPRO2":
                preferences = getSharedPreferences("NotificationForGoWatchXPRO2", MODE_PRIVATE);
        }

        // Writing back the current value with true as the default stores true the first time. So
        // the phone and SMS rows start checked, while app rows start unchecked until tapped,
        // because they have no key.
        preferences.edit().putBoolean("Notification_Phone", preferences.getBoolean("Notification_Phone", true)).apply();
        preferences.edit().putBoolean("Notification_SMS", preferences.getBoolean("Notification_SMS", true)).apply();

        // Every stored key is checked against every row. Keys with no matching row, such as an
        // uninstalled app's, are skipped. The two keys seeded above guarantee the loop runs, so
        // row 0 is always set.
        Map<String, ?> map = preferences.getAll();
        Set<String> set = map.keySet();
        for (String key : set) {
            for (int i = 0; i < packages.size(); ++i) {
                if (i == 0) {
                    checkedStates.put(i, NotificationAccessHelper.isNotificationAccessEnabled(getApplicationContext()));
                }
                else if (packages.get(i).packageName.equals(key)) {
                    // The cast expects every value in the file to be a Boolean, which holds for
                    // the keys this screen writes.
                    checkedStates.put(i, (boolean) map.get(key));
                }
            }
        }
    }

    class NotificationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled through ViewHolder, so each field bound below is set again for
            // every position.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(NotificationSetActivity.this, R.layout.listview_style_notification, null);

                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // For placeholder rows, loadLabel falls back to ApplicationInfo.name, which holds the
            // phone or SMS string set when the rows were built.
            String appName = packages.get(position).applicationInfo.loadLabel(getPackageManager()).toString();
            if (position == 0) {
                Drawable icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        getApplicationContext().getDrawable(R.mipmap.ic_launcher) :
                        getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);

                holder.iconView.setImageDrawable(icon);
                // Row 0 always shows this app's launcher icon and name.
                appName = getString(R.string.GoFIT_AppName);
            }
            else {
                // Rows are matched by label. A real app whose label equals the phone string also
                // gets the phone icon, plus the Dialer suffix when its package name contains
                // android.dialer.
                if (appName.equals(getString(R.string.String_Phone))) {
                    holder.iconView.setImageResource(R.drawable.notification_icon_phone);
                    if (packages.get(position).packageName.contains("android.dialer")) {
                        appName += " (Dialer)";
                    }
                }
                else if (appName.equals(getString(R.string.String_SMS))) {
                    holder.iconView.setImageResource(R.drawable.notification_icon_sms);
                }
                else {

                    Drawable icon = getApplicationContext().getPackageManager().getApplicationIcon(packages.get(position).applicationInfo);
                    if (icon != null)
                        holder.iconView.setImageDrawable(icon);
                }

                // Only rows after 0 get the launcher-sized icon bounds.
                holder.iconView.getLayoutParams().height = iconHeight;
                holder.iconView.getLayoutParams().width = iconWidth;
            }
            holder.nameView.setText(appName);

            // set checkbox state
            holder.checkBox.setChecked(checkedStates.get(position));

            Log.e("NotificationSetActivity", appName + ", " + packages.get(position).packageName);

            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            CheckBox checkBox;
        }
    }
}
