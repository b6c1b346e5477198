/*
 * Sets up the introduction and pairing screen for one wearable or health device, chosen by the
 * "deviceId" string in the launching intent. initView maps that id to a title, a device type, a
 * number of feature pages, an optional band or watch controller, and a Bluetooth name whose
 * existing bonds are removed. It then fills a ViewPager with one FeaturesFragment per page, or
 * finishes at once with RESULT_OK when there are no pages. Tapping ok later reuses deviceId,
 * deviceType and the controller to run a DeviceSetupTask behind a loading dialog.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melridor.account.DeviceInfo;
import com.melridor.manager.callback.DeviceSetupCallbacks;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.command.CareCommands;
import com.melridor.bluetooth.pairing.DeviceSetupTask;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.DeviceController;
import com.melridor.customizeclass.WatchController;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.adapter.PagerFragmentAdapter;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;
import com.melridor.ui.fragment.FeaturesFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONObject;

public class FeaturesActivity extends LoginControllerActivity implements View.OnClickListener {
    /**
     * Set once in initView and read again in onClick, which keys its own switch on the same id
     * strings.
     */
    private String deviceId;
    private AppState.DeviceType2 deviceType;
    /**
     * Only the band ids get a bandController and only the watch ids get a watchController. The
     * other one stays null. onClick passes the controller that matches the id.
     */
    public DeviceController bandController;
    public WatchController watchController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_features);

        // The layout must already be set, since initView looks up the pager, the title and the
        // buttons.
        initView();
    }

    // Removes the bond of every paired device with the given name
    private void removeBondedDevicesByName(final String bondName) {
        // Only devices whose reported name matches bondName exactly are unbonded. Devices with no
        // name are skipped, and a null bonded set is treated as empty.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if ((device.getName() != null) && (device.getName().equals(bondName))) {
                    removeBond(device);
                }
            }
        }
    }

    /**
     * removeBond is not part of the public BluetoothDevice API, so it is looked up and called by
     * reflection with no arguments. Any failure is turned into an AssertionFailedError by
     * Assert.fail, which propagates to the caller.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Method removeBondMethod = device.getClass().getMethod("removeBond", (Class[]) null);
            removeBondMethod.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    private void initView() {
        String title = "";
        // Ids that never assign size keep five pages. These are care, carex, careone, w820i,
        // wxpro, w110i, w110iplus, carewatch and spovanpilot.
        int size = 5;
        String removeBondName = "";

        deviceId = getIntent().getStringExtra("deviceId");
        // A switch on a String throws NullPointerException if the intent has no "deviceId" extra.
        // Any unknown id reaches default, which throws too.
        switch (deviceId) {
            case "fit":
                title = getString(R.string.String_MelriDor_Fit);
                deviceType = AppState.DeviceType2.MelriDorFit;
                size = 3;
                removeBondName = "MELRIDOR Fit S100";
                break;
            case "fitplus":
                title = getString(R.string.String_MelriDor_FitPlus);
                deviceType = AppState.DeviceType2.MelriDorFitPlus;
                size = 3;
                removeBondName = "Electronic Scale";
                break;
            case "care":
                title = getString(R.string.String_MelriDor_Care);
                deviceType = AppState.DeviceType2.MelriDorCare;
                bandController = new DeviceController(this, deviceType);
                removeBondName = "MelriDor CARE";
                break;
            case "carex":
                title = getString(R.string.String_MelriDor_Care_X);
                deviceType = AppState.DeviceType2.MelriDorCareX;
                bandController = new DeviceController(this, deviceType);
                // The prompt is shown without waiting for an answer, and initView carries on
                // building the pages. Confirming sends the band initialisation command for this
                // type; Cancel does nothing.
                new AlertDialog.Builder(this).setMessage(R.string.String_Initial_Band)
                        .setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CareCommands.initializeBand(deviceType);
                            }
                        }).setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                removeBondName = "MelriDor CAREX";
                break;
            case "carexhr":
                title = getString(R.string.String_MelriDor_Care_X_HR);
                deviceType = AppState.DeviceType2.MelriDorCareXHR;
                size = 6;
                bandController = new DeviceController(this, deviceType);
                new AlertDialog.Builder(this).setMessage(R.string.String_Initial_Band)
                        .setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CareCommands.initializeBand(deviceType);
                            }
                        }).setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                removeBondName = "MelriDor CAREX HR";
                break;
            case "carexe":
            case "carexc":
            case "carexu":
            case "carexz":
                // The case labels already limit deviceId to these four exact strings, so this
                // chain only picks the matching bond name, title and type.
                if (deviceId.equalsIgnoreCase("carexe")) {
                    removeBondName = "MelriDor CARE Xe";
                    title = getString(R.string.String_MelriDor_Care_Xe);
                    deviceType = AppState.DeviceType2.MelriDorCareXe;
                }
                else if (deviceId.equalsIgnoreCase("carexc")) {
                    removeBondName = "MelriDor CARE Xc";
                    title = getString(R.string.String_MelriDor_Care_Xc);
                    deviceType = AppState.DeviceType2.MelriDorCareXc;
                }
                else if (deviceId.equalsIgnoreCase("carexu")) {
                    removeBondName = "MelriDor CARE Xu";
                    title = getString(R.string.String_MelriDor_Care_Xu);
                    deviceType = AppState.DeviceType2.MelriDorCareXu;
                }
                else if (deviceId.equalsIgnoreCase("carexz")) {
                    removeBondName = "MelriDor CARE Xz";
                    title = getString(R.string.String_MelriDor_Care_Xz);
                    deviceType = AppState.DeviceType2.MelriDorCareXz;
                }
                // The page count comes from the stored firmware version of this type. With no
                // stored DeviceInfo it stays 0, and the screen closes right after building
                // nothing.
                String typeName = ContractHelper.getDeviceTypeName(deviceType);
                DeviceInfo info = ContractHelper.getInstance(getApplicationContext()).getDeviceInfo(typeName);
                size = 0;
                if (info != null) {
                    try {
                        JSONObject deviceJson = new JSONObject(info.getDeviceJson());
                        String ver = deviceJson.optString("firmwareVersion", "");
                        // This is plain string ordering, character by character. "3.00.10" beats
                        // "3.00.04" at the first differing digit ('1' > '0'), giving 7 pages. A
                        // missing key yields "", which sorts first and gives 6.
                        int compare = ver.compareTo("3.00.04");
                        if (compare >= 0) {
                            size = 7;
                        } else {
                            size = 6;
                        }
                    } catch (Exception e) {
                        // Unreadable device JSON means no pages, so the screen finishes
                        // immediately.
                        e.printStackTrace();
                        size = 0;
                    }
                }
                // The controller is created whatever the page count, before the initialisation
                // prompt is built.
                bandController = new DeviceController(this, deviceType);
                new AlertDialog.Builder(this).setMessage(R.string.String_Initial_Band)
                        .setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CareCommands.initializeBand(deviceType);
                            }
                        }).setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            case "careone":
                title = getString(R.string.String_MelriDor_Care_One);
                deviceType = AppState.DeviceType2.MelriDorCareOne;
                bandController = new DeviceController(this, deviceType);
                removeBondName = "Care One";
                break;
            case "care2hr":
                title = getString(R.string.String_MelriDor_Care_2_HR);
                deviceType = AppState.DeviceType2.MelriDorCare2HR;
                bandController = new DeviceController(this, deviceType);
                size = 2;
                new AlertDialog.Builder(this).setMessage(R.string.String_Initial_Band)
                        .setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                /* Begin to initial band */
                                BleConnectionHelper.initialBand();
                                BleConnectionHelper.cleanUserAllData();
                            }
                        }).setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                removeBondName = "Care 2 HR";
                break;
            case "w820i":
                title = getString(R.string.String_GoWatch_820i);
                deviceType = AppState.DeviceType2.GoWatch820i;
                removeBondName = "MelriDor_IRONMAN";
                break;
            case "wxpro":
                title = getString(R.string.String_GoWatch_X_PRO);
                deviceType = AppState.DeviceType2.GoWatchXPRO;
                watchController = new WatchController(this, deviceType);
                removeBondName = "MelriDor_X-PRO";
                break;
            case "w110i":
                title = getString(R.string.String_GoWatch_110i);
                deviceType = AppState.DeviceType2.GoWatch110i;
                watchController = new WatchController(this, deviceType);
                removeBondName = "MelriDor_110i";
                break;
            case "w110iplus":
                title = getString(R.string.String_GoWatch_110i_Plus);
                deviceType = AppState.DeviceType2.GoWatch110iPlus;
                watchController = new WatchController(this, deviceType);
                removeBondName = "MelriDor_110i_Plus";
                break;
            case "carewatch":
                title = getString(R.string.String_GoWatch_Care_Watch);
                deviceType = AppState.DeviceType2.CareWatch;
                watchController = new WatchController(this, deviceType);
                removeBondName = "MelriDor_CARE_WATCH";
                break;
            case "spovanpilot":
                title = getString(R.string.String_SpovanPilot);
                deviceType = AppState.DeviceType2.SpovanPilot;
                watchController = new WatchController(this, deviceType);
                removeBondName = "SPOVAN_PILOT";
                break;
            case "w790":
                title = getString(R.string.String_GoWatch_790);
                deviceType = AppState.DeviceType2.GoWatch790;
                size = 1;
                removeBondName = "MelriDor_790";
                break;
            case "wxpro2":
                title = getString(R.string.String_GoWatch_XPRO2);
                deviceType = AppState.DeviceType2.GoWatchXPRO2;
                size = 1;
                removeBondName = "MelriDor XPRO2";
                break;
            case "pulse":
                title = getString(R.string.String_MelriDor_Pulse);
                deviceType = AppState.DeviceType2.MelriDorPulse;
                // Zero pages means the pulse id never shows the pager. The bond cleanup below
                // still runs.
                size = 0;
                removeBondName = "BT-BPM V125";
                break;
            default:
                // Any unrecognised id ends here with an exception rather than an empty screen.
                throw new NullPointerException("dev=null");
        }

        ArrayList<Fragment> fragments = new ArrayList<>();
        // Pages are numbered from 1, and each fragment receives the id and its own index through
        // its arguments bundle.
        for (int i = 1; i<=size; i++) {
            FeaturesFragment featuresFragment = new FeaturesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putInt("index", i);
            featuresFragment.setArguments(bundle);
            fragments.add(featuresFragment);
        }

        if (fragments.size() > 0) {

            PagerFragmentAdapter pagerFragmentAdapter = new PagerFragmentAdapter(getSupportFragmentManager(), fragments);

            ViewPager viewpager = (ViewPager)findViewById(R.id.viewPager);
            viewpager.setAdapter(pagerFragmentAdapter);

            // The indicator is bound after the adapter is set, so it can read the page count from
            // the pager.
            com.melridor.ui.view.IndicatorView indicatorView = (com.melridor.ui.view.IndicatorView) findViewById(R.id.indicatorView);
            indicatorView.setViewPager(viewpager);

            TextView titleTV = (TextView) findViewById(R.id.title);
            // The device title is formatted into the intro title string resource.
            titleTV.setText(getString(R.string.String_Device_Intro_Title, title));

            TextView okTxt = (TextView) findViewById(R.id.ok);
            okTxt.setVisibility(View.VISIBLE);
            okTxt.setOnClickListener(this);
            findViewById(R.id.btn_back).setOnClickListener(this);
        } else {
            // finish() does not return early, so execution still reaches the bond cleanup below.
            setResult(Activity.RESULT_OK);
            finish();
        }

        // This runs for every id that got past the switch, whether or not the pager was shown.
        removeBondedDevicesByName(removeBondName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                // The dialog is shown before choosing the path. Every branch below either hides it
                // itself or leaves that to the setup callbacks.
                LoadingDialog.show(this, false);
                // Each id is mapped to a number only to pick a setup path. 0–8 are the band ids
                // that got a bandController and 9–13 are the watch ids that got a watchController.
                // fit, fitplus, w820i, w790 and wxpro2 fall to -1. pulse falls there too, though
                // it never shows this button.
                int deviceIndex = -1;
                switch (deviceId) {
                    case "care":
                        deviceIndex = 0;
                        break;
                    case "carex":
                        deviceIndex = 1;
                        break;
                    case "carexhr":
                        deviceIndex = 2;
                        break;
                    case "carexe":
                        deviceIndex = 3;
                        break;
                    case "carexc":
                        deviceIndex = 4;
                        break;
                    case "carexu":
                        deviceIndex = 5;
                        break;
                    case "carexz":
                        deviceIndex = 6;
                        break;
                    case "careone":
                        deviceIndex = 7;
                        break;
                    case "care2hr":
                        deviceIndex = 8;
                        break;
                    case "wxpro":
                        deviceIndex = 9;
                        break;
                    case "w110i":
                        deviceIndex = 10;
                        break;
                    case "w110iplus":
                        deviceIndex = 11;
                        break;
                    case "carewatch":
                        deviceIndex = 12;
                        break;
                    case "spovanpilot":
                        deviceIndex = 13;
                        break;
                    default:
                        deviceIndex = -1;
                        break;
                }
                switch (deviceIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8: {
                        // The setup task is final so its callbacks can release it when setup
                        // completes.
                        final DeviceSetupTask setupTask = new DeviceSetupTask(this, deviceType);
                        setupTask.setup(bandController, new DeviceSetupCallbacks.SetupListener() {
                            @Override
                            public void onComplete() {
                                // The task is released before the loading dialog is hidden and the
                                // screen finishes.
                                setupTask.release();
                                LoadingDialog.hide();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onProgress(String text) {
                                LoadingDialog.updateMessage(text);
                            }

                            @Override
                            public void onError(int errCode, String text) {
                                LoadingDialog.hide();
                                ErrorMessages.showError(errCode, text);
                            }
                        });
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        final DeviceSetupTask setupTask = new DeviceSetupTask(this, deviceType);
                        setupTask.setup(watchController, new DeviceSetupCallbacks.SetupListener() {
                            @Override
                            public void onComplete() {
                                setupTask.release();
                                LoadingDialog.hide();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onProgress(String text) {
                                LoadingDialog.updateMessage(text);
                            }

                            // Unlike the band path, a watch error is shown and the screen still
                            // closes with RESULT_OK.
                            @Override
                            public void onError(int errCode, String text) {
                                LoadingDialog.hide();
                                ErrorMessages.showError(errCode, text);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        break;
                    }
                    default:
                        // Ids with no controller skip setup entirely and close with the same
                        // RESULT_OK as success.
                        LoadingDialog.hide();
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                }
                break;
            }
            case R.id.btn_back: {
                // The back button reports RESULT_OK just like a finished setup, so the caller
                // cannot tell them apart by result code.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is given the same RESULT_OK result, and the event is still passed
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
