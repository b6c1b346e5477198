package com.melridor.devices;

import static com.melridor.devices.Devices.db;
import static com.melridor.devices.Devices.idle;
import static com.melridor.devices.Devices.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.cloud.server.AccountServer;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareOneConnection;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ClockActivity;
import com.melridor.ui.activity.DeviceSetActivity;
import com.melridor.ui.activity.NotificationSetActivity;
import com.melridor.ui.activity.RemoteCamera;
import com.melridor.ui.activity.WeChatImgActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The screens of the device actions: settings (F11), notifications (N1, N2), the WeChat QR (D8),
 * the alarm (N19) and the remote camera (N5's screen).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    private static final String MAC = "C0:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        Devices.noCloud();
        // Set before any screen is opened, so alarm scheduling has a context to work with.
        AlarmScheduler.setAppContext(Devices.context());
    }

    @After
    public void tearDown() {
        CareXConnection.info.closeConnection();
        CareOneConnection.info.closeConnection();
    }

    private static <T extends Activity> T open(Class<T> screen, String deviceName) {
        Intent intent = new Intent(Devices.context(), screen).putExtra("DeviceName", deviceName);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    // F11: Find my phone goes to the preferences, Find my care to the band's settings.
    @Test
    public void settingsAreStored() throws Exception {
        DeviceSetActivity activity = open(DeviceSetActivity.class, "MelriDor_CAREX");
        ((SeekBar) activity.findViewById(R.id.set_phone_seconds)).setProgress(4);
        ((CheckBox) activity.findViewById(R.id.set_care_switch)).setChecked(false);
        activity.findViewById(R.id.set_save).performClick();

        // Seek bar progress 4 is stored as 5 seconds, one more than the progress.
        assertEquals(5, activity.getSharedPreferences("findMyPhone", 0).getInt("findMyPhoneSecond", 0));
        JSONObject findMyCare = new JSONObject(db().getDeviceSettings("MelriDor_CAREX").getSettingsJson()).getJSONObject("findMyCare");
        assertFalse(findMyCare.getBoolean("vibrationOnOff"));
        // The test leaves the vibration length alone, and it comes back as 3.
        assertEquals(3, findMyCare.getInt("vibrationSecond"));
        // Saving also closes the settings screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * Registers a package with a MAIN/LAUNCHER activity in the shadow package manager, so a query
     * for launchable apps finds it under this label.
     */
    private static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(Devices.context().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(Devices.context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(Devices.context().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            // The shadow call throws a checked exception; wrapping it spares callers a throws
            // clause and still fails the test.
            throw new AssertionError(e);
        }
    }

    private static ListView rows(final Activity activity) throws Exception {
        // Rows fill in after the screen opens, so callers wait on the adapter count rather than
        // reading it at once.
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        return list;
    }

    private static void tapRow(ListView list, int position) {
        // Passes a real row view from the adapter, with the position also used as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // N1: with notification access, a tap on an app row turns its notifications on for the band.
    @Test
    public void appRowTogglesItsNotifications() throws Exception {
        installApp("com.whatsapp", "WhatsApp");
        // An entry for this package's listener in enabled_notification_listeners is what the
        // screen treats as notification access granted.
        Settings.Secure.putString(Devices.context().getContentResolver(), "enabled_notification_listeners",
                Devices.context().getPackageName() + "/com.melridor.service.Listener");
        NotificationSetActivity activity = open(NotificationSetActivity.class, "MelriDor_CAREX");
        final ListView list = rows(activity);
        // Four rows: the three that show with access, plus the installed app.
        Devices.waitFor(() -> list.getAdapter().getCount() == 4);

        // Row 3 is the installed app's row.
        tapRow(list, 3);
        assertTrue(activity.getSharedPreferences("NotificationForMelriDorCareX", 0).getBoolean("com.whatsapp", false));
        // The same tap also leaves the SMS entry on.
        assertTrue(activity.getSharedPreferences("NotificationForMelriDorCareX", 0).getBoolean("Notification_SMS", false));
    }

    // N2: without access only the access row shows; granting it in the settings adds the others.
    @Test
    public void grantingAccessAddsTheRows() throws Exception {
        NotificationSetActivity activity = open(NotificationSetActivity.class, "MelriDor_CAREX");
        final ListView list = rows(activity);
        // Without notification access only the access row is listed.
        Devices.waitFor(() -> list.getAdapter().getCount() == 1);

        tapRow(list, 0);
        // Tapping the access row opens the system listener settings for result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                activity.getPackageName() + "/com.melridor.service.Listener");
        // The access entry is written before the result arrives, so the reload finds access
        // granted and grows the list to 3.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Devices.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    // N2: a second return from the settings while the first one's rows still load shows each row once.
    @Test
    public void aReturnWhileTheRowsLoadShowsEachRowOnce() throws Exception {
        Settings.Secure.putString(Devices.context().getContentResolver(), "enabled_notification_listeners",
                Devices.context().getPackageName() + "/com.melridor.service.Listener");
        NotificationSetActivity activity = open(NotificationSetActivity.class, "MelriDor_CAREX");
        final ListView list = rows(activity);
        Devices.waitFor(() -> list.getAdapter().getCount() == 3);
        tapRow(list, 0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Two returns back to back start a second load while the first one runs.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The sleep lets background loading finish before idle runs what it posted; a count of 3,
        // not 6, shows the rows were not added twice.
        Thread.sleep(300);
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    // D8: the device's QR code from the server, saved with Download.
    @Test
    public void weChatQrIsShownAndSaved() throws Exception {
        // Starts a live account server and signs in to it; finally stops it even when an assertion
        // fails.
        AccountServer server = Devices.cloud();
        try {
            // Stores the device so the screen can find it by name.
            store("MelriDor_CAREX", "AA:BB:CC:DD:EE:FF", "{}", "50");
            final WeChatImgActivity activity = open(WeChatImgActivity.class, "MelriDor_CAREX");
            final ImageView image = (ImageView) activity.findViewById(R.id.img);
            // The image arrives from the server in the background, so the test waits for a
            // drawable.
            Devices.waitFor(() -> image.getDrawable() != null);

            // Storage permissions are granted on the application just before Download.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Calls the Download handler directly with a null view.
            activity.onDownload(null);
            assertEquals("The picture has been saved.", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    // N19: the CARE ONE gets the alarm and the reminder frames.
    @Test
    public void alarmAndReminderAreSentToTheBand() {
        store("MelriDor_CAREONE", MAC, "{}", "50");
        BleDeviceStandIn band = BleDeviceStandIn.careOne(MAC);
        band.attach(Devices.context(), CareOneConnection.info, null);
        CareOneConnection.info.connect(true, false);
        idle();

        ClockActivity activity = open(ClockActivity.class, "MelriDor_CAREONE");
        ((CheckBox) activity.findViewById(R.id.clock_alarm_switch)).setChecked(true);
        TimePicker alarm = (TimePicker) activity.findViewById(R.id.clock_alarm_time);
        alarm.setCurrentHour(7);
        alarm.setCurrentMinute(30);
        ((CheckBox) activity.findViewById(R.id.clock_reminder_switch)).setChecked(true);
        activity.findViewById(R.id.clock_save).performClick();
        idle();

        // Each frame is found by its leading bytes in the band's writes, and only its first nine
        // bytes are compared.
        byte[] alarmFrame = band.writeStartingWith(0x03, 0x02);
        byte[] reminderFrame = band.writeStartingWith(0x03, 0x20);
        // The alarm frame carries 7 and 0x1E, the hour and minute set on the picker.
        assertArrayEquals(new byte[]{3, 2, 1, 0x55, 0, 7, 0x1E, 0x3F, 1}, java.util.Arrays.copyOf(alarmFrame, 9));
        assertArrayEquals(new byte[]{3, 0x20, 9, 0, 0x12, 0, 0x3C, 0, (byte) 0xFF}, java.util.Arrays.copyOf(reminderFrame, 9));
    }

    // N5's screen: the camera screen opens the camera, and the band's shutter frame takes a picture.
    @Test
    public void bandShutterTakesPictureOnCameraScreen() {
        store("MelriDor_CAREX", MAC, "{}", "50");
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "21");
        band.attach(Devices.context(), CareXConnection.info, new byte[]{1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4});
        CareXConnection.info.connect(true, false);
        idle();
        shadowOf(Devices.context()).grantPermissions(Manifest.permission.CAMERA);
        File picture = new File(ContractHelper.picturePath);
        // Deleting any old picture first means its existence after the shutter frame proves a new
        // one was written.
        picture.delete();

        ActivityController<RemoteCamera> screen = Robolectric.buildActivity(RemoteCamera.class).setup();
        // The screen's camera is held as a static of ContractHelper, which is how the test sees it
        // opened.
        assertNotNull(ContractHelper.getCamera());
        band.notifyApp(new byte[]{0x36, band.session, 0x01});
        idle();
        assertTrue(picture.exists());
        // Leave the screen as a device does on finish: onPause releases the camera (a static of ContractHelper).
        screen.get().finish();
        // Runs the rest of the lifecycle to destroyed.
        screen.pause().stop().destroy();
    }
}
