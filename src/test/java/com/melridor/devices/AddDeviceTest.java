package com.melridor.devices;

import static com.melridor.devices.Devices.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.profile.CareXConnection;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ConnectDeviceActivity;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SelectDeviceActivity;
import com.melridor.ui.fragment.ConnectDeviceFragment;
import com.melridor.ui.fragment.DeviceListFragment;
import com.melridor.ui.model.DeviceItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Adding a device (P1-P3, P16): the model picker, the two connect steps, pairing a CARE X through
 * the screens with the band stand-in, and the way back to the refreshed device list.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private static final String MAC = "C0:11:22:33:44:66";

    @Before
    public void setUp() throws Exception {
        // Points the cloud at a closed port and stores a signed-in profile, so cloud calls fail at
        // once instead of waiting on a server.
        Devices.noCloud();
        // Location permission and an enabled adapter are granted for every test;
        // aCodeWithLocationRefusedStepsBack revokes the permission again for its own branch.
        shadowOf(Devices.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) Devices.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // CareXConnection.info is a static, so without this close a connection opened in one test
        // would still be there in the next.
        CareXConnection.info.closeConnection();
    }

    /**
     * Switches the shadow GPS provider; with it off, Next on the connect screen brings up the
     * enable-GPS dialog.
     */
    private static void gps(boolean on) {
        shadowOf((LocationManager) Devices.context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Joins the device ids in adapter order with commas, e.g. "fitplus,fit" for the scale
     * category.
     */
    private static String ids(ListView list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(i == 0 ? "" : ",").append(((DeviceItem) list.getAdapter().getItem(i)).getDeviceId());
        }
        return ids.toString();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Only the class name of the intent's component is compared, so a screen that launched
        // some other activity fails here before it is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    // P1: each category lists its models; a tap opens the connect screen for that model.
    @Test
    public void pickerListsModelsByCategory() {
        SelectDeviceActivity activity = start(SelectDeviceActivity.class, new Intent(Devices.context(), SelectDeviceActivity.class));
        DeviceListFragment fragment = (DeviceListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.select_container);
        ListView list = (ListView) fragment.getView();
        // The band category is listed first, before any category button is tapped.
        assertEquals("carexc,carexe,carexhr,carex,careone,care", ids(list));
        activity.findViewById(R.id.select_watch).performClick();
        assertEquals("wxpro2,w790,carewatch,w110iplus,w110i,wxpro,w820i", ids(list));
        activity.findViewById(R.id.select_scale).performClick();
        assertEquals("fitplus,fit", ids(list));
        activity.findViewById(R.id.select_pulse).performClick();
        assertEquals("pulse", ids(list));

        activity.findViewById(R.id.select_band).performClick();
        // Position 4 of "carexc,carexe,carexhr,carex,careone,care" is careone, which the deviceId
        // extra below must carry.
        list.performItemClick(null, 4, 4);
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("careone", connect.getStringExtra("deviceId"));
    }

    // P2, P3: step 1 shows the model's instructions; Next pairs, but with GPS off the dialog's
    // Cancel goes back to step 1.
    @Test
    public void gpsOffStepsBackToInstructions() {
        gps(false);
        ConnectDeviceActivity activity = start(ConnectDeviceActivity.class,
                new Intent(Devices.context(), ConnectDeviceActivity.class).putExtra("deviceId", "carex"));
        assertEquals(activity.getString(R.string.connect_tip_band), ((TextView) activity.findViewById(R.id.connect_tip)).getText().toString());

        // Next pushes step 2 onto the fragment back stack even with GPS off, so the depth becomes
        // 1 and the GPS dialog shows on top.
        activity.findViewById(R.id.connect_next).performClick();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(activity.getString(R.string.String_Description_Enable_Gps),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancel pops step 2, bringing the depth back to 0 with ConnectDeviceFragment as the
        // container's fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.connect_container) instanceof ConnectDeviceFragment);
    }

    // Branch: with location refused nothing pairs; a typed code steps back to step 1, with no wait dialog left.
    @Test
    public void aCodeWithLocationRefusedStepsBack() {
        // Overrides the grant from setUp for this test only.
        shadowOf(Devices.context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectDeviceActivity activity = start(ConnectDeviceActivity.class,
                new Intent(Devices.context(), ConnectDeviceActivity.class).putExtra("deviceId", "carex"));
        activity.findViewById(R.id.connect_next).performClick();
        idle();
        type(activity, "1234");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.connect_container) instanceof ConnectDeviceFragment);
        Dialog wait = ShadowDialog.getLatestDialog();
        // A null latest dialog also passes, for the case where no wait dialog was ever shown.
        assertTrue(wait == null || !wait.isShowing());
    }

    /** Step 2 for a CARE X up to the code the band shows (1234), with the band stand-in. */
    private BleDeviceStandIn pairUntilCode(ConnectDeviceActivity activity) {
        gps(true);
        BleDeviceStandIn band = BleDeviceStandIn.careBand(MAC, "21");
        band.attach(Devices.context(), CareXConnection.info, null);
        // Names the shadow remote device so the scan result carries a device name.
        shadowOf(((BluetoothManager) Devices.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(MAC)).setName("MelriDor CAREX");
        activity.findViewById(R.id.connect_next).performClick();
        idle();
        // Advertises once, advances the main looper 15 seconds so tasks posted with delays up to
        // then run, and advertises again before idling.
        band.advertise(new byte[]{2, 1, 6});
        ShadowLooper.idleMainLooper(15000, TimeUnit.MILLISECONDS);
        band.advertise(new byte[]{2, 1, 6});
        idle();
        // The app's frame starting with 0x01 must have reached the band before a code is typed.
        assertNotNull(band.writeStartingWith(0x01));
        return band;
    }

    /**
     * No confirm tap follows, so the screen must act on the text change alone; idle runs what that
     * change posts.
     */
    private static void type(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_code)).setText(code);
        idle();
    }

    // P4 through the screens, F9 and P16: the typed code pairs the band, OK on the feature pages
    // writes the settings, and every screen closes with RESULT_OK back to the refreshed list.
    @Test
    public void addedBandShowsInTheList() throws Exception {
        MainActivity main = Devices.devicesTab();
        main.findViewById(R.id.add_device).performClick();
        // Each screen is started for result and its intent is replayed through start, giving the
        // chain main, select, connect, features.
        ShadowActivity.IntentForResult toSelect = shadowOf(main).getNextStartedActivityForResult();
        SelectDeviceActivity select = start(SelectDeviceActivity.class, toSelect.intent);
        ((ListView) select.getSupportFragmentManager().findFragmentById(R.id.select_container).getView()).performItemClick(null, 3, 3);
        ShadowActivity.IntentForResult toConnect = shadowOf(select).getNextStartedActivityForResult();
        final ConnectDeviceActivity connect = start(ConnectDeviceActivity.class, toConnect.intent);

        final BleDeviceStandIn band = pairUntilCode(connect);
        type(connect, "1234");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Notifies 0x2A19, the Bluetooth SIG Battery Level characteristic, with the value 57.
        band.notifyApp(BleDeviceStandIn.sig("2a19"), new byte[]{57});
        // Waits until the connect screen has started the features screen for result.
        Devices.waitFor(() -> shadowOf(connect).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toFeatures = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals("carex", toFeatures.intent.getStringExtra("deviceId"));

        final FeaturesActivity features = start(FeaturesActivity.class, toFeatures.intent);
        // Dismisses the alert the features screen shows on start before OK is tapped.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        features.findViewById(R.id.ok).performClick();
        Devices.waitFor(features::isFinishing);
        // The write starting with 0x20 is the settings frame that OK sends to the band.
        assertNotNull(band.writeStartingWith(0x20));

        // Robolectric does not link separately built activities, so results are handed back by
        // hand, innermost first; each screen finishes on the result it receives and passes its own
        // result code up.
        shadowOf(connect).receiveResult(toFeatures.intent, shadowOf(features).getResultCode(), null);
        assertTrue(connect.isFinishing());
        shadowOf(select).receiveResult(toConnect.intent, shadowOf(connect).getResultCode(), null);
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(toSelect.intent, shadowOf(select).getResultCode(), null);
        idle();
        // Row 0 of the refreshed list must show the paired band's name.
        assertEquals("MelriDor CARE X", Devices.text(Devices.row(main, 0), R.id.device_name));
    }

    // Branch: a wrong code ends the pairing and the connect screen.
    @Test
    public void wrongCodeEndsTheScreen() {
        ConnectDeviceActivity activity = start(ConnectDeviceActivity.class,
                new Intent(Devices.context(), ConnectDeviceActivity.class).putExtra("deviceId", "carex"));
        pairUntilCode(activity);
        // 9999 differs from the 1234 the band shows, so pairing is refused.
        type(activity, "9999");
        assertTrue(activity.isFinishing());
        assertTrue(!CareXConnection.info.isConnected());
    }
}
