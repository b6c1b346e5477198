/*
 * Sets up the state every pairing test starts from and records what PairingManager reports back.
 * The constructor starts a local AccountServer with one account, points the app's "ServerUrls" and
 * "CurrentAccount" preferences at it, saves a user profile and turns Bluetooth on. Tests pass this
 * object as the PairingCallback, then read codes and the error fields. device and advertise make a
 * device at MAC show up in scans. await polls until callbacks arrive, and close must be called to
 * stop the server.
 */
package com.melridor.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.cloud.server.AccountServer;
import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.contract.ContractHelper;
import com.melridor.manager.callback.DeviceSetupCallbacks;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * What the pairing tests share: the app with a user profile and a logged-in account on the cloud
 * stand-in, Bluetooth on, and the PairingCallback that records what PairingManager reports.
 */
class Pairing implements DeviceSetupCallbacks.PairingCallback {
    static final String MAC = "C0:11:22:33:44:66";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain Activity, because PairingManager needs one to be built.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AccountServer server;
    final int gid;

    /**
     * Thread-safe, because callbacks can come from the cloud upload's own thread while tests read
     * on the main thread.
     */
    final List<String> codes = new CopyOnWriteArrayList<>();
    /**
     * 0 means no error so far; await stops early once it becomes non-zero.
     */
    volatile int errorCode = 0;
    volatile String errorMessage;
    volatile BluetoothDevice pairingRequest;
    volatile boolean systemPairing;

    Pairing() throws Exception {
        server = AccountServer.start(0);
        gid = server.addAccount("pairing@test", "secret");
        // Stores this server's URL and a fresh token for the account, so the app's cloud calls go
        // to this server as this user.
        app.getSharedPreferences("ServerUrls", 0).edit().putString("BaseUrl", server.baseUrl()).commit();
        app.getSharedPreferences("CurrentAccount", 0).edit()
                .putString("gid", String.valueOf(gid)).putString("AuthToken", server.newToken(gid)).commit();

        DeviceInfo2 profile = new DeviceInfo2();
        Calendar birthday = Calendar.getInstance();
        // The birthday 1990-05-17 and the height 170 show up again in the bytes the device tests
        // expect.
        birthday.set(1990, Calendar.MAY, 17);
        profile.setBirthday(birthday.getTime());
        profile.setGender("male");
        profile.setUnit("metric");
        profile.setHeight(170);
        profile.setWeight(65);
        ContractHelper.getInstance(app).saveDeviceInfo2(profile);

        shadowOf(adapter()).setEnabled(true);
        // Clears a static field so it holds nothing left by a test that ran earlier in the same
        // process.
        BleConnectionHelper.application = null;
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The device at MAC, named as it advertises. */
    BluetoothDevice device(String name) {
        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        // Scans match devices by the name they advertise, so the name is set on the shadow.
        shadowOf(device).setName(name);
        return device;
    }

    /** The device advertises to every running LE scan. */
    void advertise(BluetoothDevice device, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            // Every registered scan callback gets the record, each with the same signal strength
            // of -60.
            callback.onLeScan(device, -60, record);
        }
    }

    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits (up to 10 s) until count codes or an error arrived; the cloud upload runs on its own thread. */
    void await(int count) throws InterruptedException {
        // At most 1000 rounds of 10 ms each; every round runs due main-thread work so that posted
        // results are delivered.
        for (int i = 0; i < 1000 && codes.size() < count && errorCode == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more run drains whatever the last callback posted.
        ShadowLooper.idleMainLooper();
    }

    void store(String name, String mac) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceName(name);
        info.setMacAddress(mac);
        // The details are an empty JSON object, so details() can parse them for a stored device.
        info.setDeviceJson("{}");
        ContractHelper.getInstance(app).updateDevice(info, mac);
    }

    JSONObject details(String name) throws Exception {
        // Throws if no device is stored under that name.
        return new JSONObject(ContractHelper.getInstance(app).getDeviceInfo(name).getDeviceJson());
    }

    /** The MAC addresses of the devices uploaded to the account. */
    String uploaded() {
        StringBuilder macs = new StringBuilder();
        // With one device uploaded this equals MAC; with none it is the empty string.
        for (JSONObject device : server.records(gid, "devices")) macs.append(device.optString("macAddress"));
        return macs.toString();
    }

    void close() {
        server.stop();
    }

    @Override
    public void onPairCode(String codeOrSystemPairing) {
        codes.add(codeOrSystemPairing);
    }

    @Override
    public void onPairingRequest(BluetoothDevice device) {
        pairingRequest = device;
    }

    @Override
    public void onSystemPairing() {
        systemPairing = true;
    }

    @Override
    public void onError(int code, String message) {
        // The message is set before the code. await checks only the volatile code, so once the
        // code is seen the message is already there.
        errorMessage = message;
        errorCode = code;
    }
}
