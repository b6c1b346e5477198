/*
 * Static helpers shared by the sync tests: they seed the device table and the account profile,
 * start an AccountServer and point the app's stored base URL and sign-in at it, attach devices to
 * GATT connections, and open the main screen's Devices tab and tap its cells. Every connection
 * passed to attach is kept in used, so tearDown can close each one after stopping the sync and
 * then empty the list for the next test. cloud sets gid, which tests read afterwards to find the
 * account's records on the server.
 */
package com.melridor.sync;

import com.melridor.TestWait;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.contract.ContractHelper;
import com.melridor.database.DatabaseHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.DeviceSyncHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the sync tests share: stored devices, their stand-ins, the cloud and the Devices tab. */
final class Sync {

    /**
     * Two distinct addresses, so two stored devices stay separate rows keyed by address.
     */
    static final String MAC = "C0:11:22:33:44:55";
    static final String MAC2 = "C0:11:22:33:44:66";
    /** A Care band as pairing stores it: login code 01 01, pair time 10000, digits 1 2 3 4. */
    static final String PAIRED = "{\"serialNumber\":\"A1\",\"firmwareVersion\":\"2.03.01\",\"pairCode\":\"1234\",\"pairTime\":\"10000\"}";

    /**
     * Set by each cloud call; the account id whose records tests look up on the server.
     */
    static int gid;
    private static final List<GattConnectionBase> used = new ArrayList<>();

    private Sync() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(app());
    }

    static DeviceSyncHelper controller() {
        // Tests rely on repeated calls reaching one controller: one call starts a sync, a later
        // one reads isBusy.
        return ContractHelper.getController(null);
    }

    static void store(String name, String mac, String json) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(name);
        device.setMacAddress(mac);
        device.setDeviceJson(json);
        // Every stored device starts at 50, so a stored 85 after a sync shows the band's report
        // was written.
        device.setBatteryLevel("50");
        db().updateDevice(device, mac);
    }

    static String firmware(String name) throws Exception {
        // optString returns no version rather than throwing when the stored JSON has no
        // firmwareVersion, as for devices stored with {}.
        return new JSONObject(db().getDeviceInfo(name).getDeviceJson()).optString("firmwareVersion");
    }

    /** Makes the device reachable for the connection (fresh adapter and context, no address yet). */
    static BleDeviceStandIn attach(BleDeviceStandIn device, GattConnectionBase connection) {
        // Added before attaching, so tearDown closes the connection even if attaching throws.
        used.add(connection);
        device.attach(app(), connection, null);
        return device;
    }

    /** Starts the account server, signed in as a new account with a profile. */
    static AccountServer cloud() throws Exception {
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setNickname("Tester");
        profile.setUnit("metric");
        profile.setHeight(175);
        profile.setWeight(70);
        db().saveDeviceInfo2(profile);
        AccountServer server = AccountServer.start(0);
        gid = server.addAccount("tester@example.com", "secret");
        // These preferences point the app at this server and account; commit writes them before
        // any screen starts.
        app().getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        app().getSharedPreferences("CurrentAccount", 0).edit()
                .putString("AuthToken", server.newToken(gid)).putString("gid", String.valueOf(gid)).commit();
        return server;
    }

    static void tearDown() {
        // The sync stops before its connections are closed under it.
        controller().stopSync();
        for (GattConnectionBase connection : used) {
            connection.closeConnection();
        }
        used.clear();
    }

    /** The band answers the battery request (0B) on its battery characteristic. */
    static void bandReportsBattery(BleDeviceStandIn band, int level) {
        // The first idle lets the sync send its request; the assert checks a write starting with
        // 0x0B reached the band before the answer is sent.
        idle();
        assertNotNull(band.writeStartingWith(0x0B));
        // The answer is one byte, the level, on the standard 2a19 Battery Level characteristic.
        band.notifyApp(BleDeviceStandIn.sig("2a19"), new byte[]{(byte) level});
        idle();
    }

    static MainActivity devicesTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup and after the tab tap lets posted work run so the device list is
        // filled.
        idle();
        activity.findViewById(R.id.tab_device).performClick();
        idle();
        return activity;
    }

    static View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        // Measuring and laying out at 1080×1920 makes the list create its rows; getChildAt counts
        // from the first visible position, so position is shifted by it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tapCell(MainActivity activity, int position, int index) {
        GridView grid = (GridView) row(activity, position).findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        idle();
    }

    static void idle() {
        TestWait.idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestWait.waitFor(condition);
    }

    /** A listener as the screens pass one: it notes what the sync reports. */
    static class Recorder extends DeviceSyncHelper.SyncStateListener {
        final List<String> statuses = new ArrayList<>();
        boolean succeeded;
        Integer errorCode;

        @Override
        public void onSuccess() {
            succeeded = true;
        }

        @Override
        public void onError(int code, String msg) {
            errorCode = code;
        }

        @Override
        public void onStatus(String text, int a, int b) {
            statuses.add(text);
        }
    }
}
