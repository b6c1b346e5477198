/*
 * Shows a device's current and new firmware versions from the launching Intent and, for the band
 * models, runs a firmware update through DfuController. initView reads the extras and uses the
 * device name to choose the title, updateType and the begin button's visibility.
 * onStartUpdateClicked builds the controller from updateType, so it depends on initView having run
 * first. The listener's onProgress drives the status text and progress bar. onCompleted writes a
 * fixed version into the stored device record and closes the screen after a dialog, while both
 * error callbacks bring the begin button back.
 */
package com.melridor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.ble.connection.profile.BleConnectionHelper;
import com.melridor.bluetooth.pairing.DfuController;
import com.melridor.firmware.callback.FirmwareUpdateCallbacks;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import org.json.JSONObject;

public class FirmwareUpdateActivity extends BaseTitleActivity {

    /**
     * Filled from the "ChangeLog" extra and handed to WebViewActivity; getStringExtra gives null
     * when that extra is absent, replacing the initial empty value.
     */
    private String changeLogUrl = "";
    /**
     * Name of the device being updated, from the "DeviceName" extra; the title switch,
     * getFirmwareVersion, the reboot check and the stored-record match all compare against it.
     */
    private String deviceName = "";
    /**
     * Set only by the band cases in initView and passed unchanged to DfuController; it stays null
     * for watch names and unmatched names.
     */
    private DfuController.DeviceType updateType;

    private ProgressBar progressBar;
    private Button beginButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        initView();

    }

    private void initView() {
        // Every extra is read once here; nothing later goes back to the Intent.
        changeLogUrl = getIntent().getStringExtra("ChangeLog");
        beginButton = (Button) findViewById(R.id.btn_begin);
        statusText = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        TextView changeLogTxt = (TextView) findViewById(R.id.change_log);
        TextView watchTipTxt = (TextView) findViewById(R.id.watch_tip);
        ((TextView) findViewById(R.id.current_version)).setText(getIntent().getStringExtra("Number"));
        ((TextView) findViewById(R.id.new_version)).setText(getIntent().getStringExtra("NewNumber"));

        // Must be assigned before the switch below, which branches on it.
        deviceName = getIntent().getStringExtra("DeviceName");

        // Stays empty for a name no case matches, so both the title bar and the device_name view
        // end up blank.
        String title = "";
        // Only the MelriDor_CARE band names set updateType, show the begin button and hide the
        // change log and watch tip. Watch names hide the button and leave updateType null. An
        // unmatched name leaves the title empty, updateType null and the views as laid out.
        switch (deviceName) {
            case "MelriDor_CARE":
                title = getString(R.string.String_MelriDor_Care);
                updateType = DfuController.DeviceType.MelriDorCare;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREX":
                title = getString(R.string.String_MelriDor_Care_X);
                updateType = DfuController.DeviceType.MelriDorCareX;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREXPlusHR":
                title = getString(R.string.String_MelriDor_Care_X_HR);
                updateType = DfuController.DeviceType.MelriDorCareXHR;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREXe":
                title = getString(R.string.String_MelriDor_Care_Xe);
                updateType = DfuController.DeviceType.MelriDorCareXe;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREXc":
                title = getString(R.string.String_MelriDor_Care_Xc);
                updateType = DfuController.DeviceType.MelriDorCareXc;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREXu":
                title = getString(R.string.String_MelriDor_Care_Xu);
                updateType = DfuController.DeviceType.MelriDorCareXu;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREXz":
                title = getString(R.string.String_MelriDor_Care_Xz);
                updateType = DfuController.DeviceType.MelriDorCareXz;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREONE":
                title = getString(R.string.String_MelriDor_Care_One);
                updateType = DfuController.DeviceType.MelriDorCareOne;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;
            case "MelriDor_CARE2":
                title = getString(R.string.String_MelriDor_Care_2_HR);
                updateType = DfuController.DeviceType.MelriDorCare2HR;
                beginButton.setVisibility(View.VISIBLE);
                changeLogTxt.setVisibility(View.GONE);
                watchTipTxt.setVisibility(View.GONE);
                break;

            // Watch cases only set the title and hide the begin button, so no update can start for
            // them and the change log and watch tip stay as the layout shows them.
            case "GoWatch820i":
                title = getString(R.string.String_GoWatch_820i);
                beginButton.setVisibility(View.GONE);
                break;
            case "GoWatchXPRO":
                title = getString(R.string.String_GoWatch_X_PRO);
                beginButton.setVisibility(View.GONE);
                break;
            case "GoWatch110i":
                title = getString(R.string.String_GoWatch_110i);
                beginButton.setVisibility(View.GONE);
                break;
            case "GoWatch110iPlus":
                title = getString(R.string.String_GoWatch_110i_Plus);
                beginButton.setVisibility(View.GONE);
                break;
            case "CareWatch":
                title = getString(R.string.String_GoWatch_Care_Watch);
                beginButton.setVisibility(View.GONE);
                break;
            case "GoWatch790":
                title = getString(R.string.String_GoWatch_790);
                beginButton.setVisibility(View.GONE);
                break;
            case "GoWatchXPRO2":
                title = getString(R.string.String_GoWatch_XPRO2);
                beginButton.setVisibility(View.GONE);
                break;
            case "SpovanPilot":
                title = getString(R.string.String_SpovanPilot);
                beginButton.setVisibility(View.GONE);
                break;
        }

        // The same string feeds both the activity title and the device_name text view.
        setTitle(title);
        ((TextView) findViewById(R.id.device_name)).setText(title);
    }

    /**
     * Opens WebViewActivity and passes changeLogUrl under the "url" extra.
     */
    public void onChangeLogClicked(View v) {
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("url", changeLogUrl));
    }

    /**
     * Returns the version string that onCompleted writes into the stored device record, for
     * example "MelriDor_CAREXe" gives "3.00.06". Watch names and unmatched names fall through to
     * an empty string, which makes onCompleted skip the record update.
     */
    private String getFirmwareVersion() {
        switch (deviceName) {
            case "MelriDor_CARE":
                return "2.01.04";
            case "MelriDor_CAREX":
                return "2.02.05";
            case "MelriDor_CAREXPlusHR":
                return "1.01.05";
            case "MelriDor_CAREXe":
                return "3.00.06";
            case "MelriDor_CAREXc":
                return "3.00.06";
            case "MelriDor_CAREXu":
                return "3.00.06";
            case "MelriDor_CAREXz":
                return "3.00.06";
            case "MelriDor_CAREONE":
                return "4";
            case "MelriDor_CARE2":
                return "149";
        }

        return "";
    }

    /**
     * Start handler for the update. It turns the begin button into the status and progress views,
     * then hands control to DfuController, whose callbacks finish the flow.
     */
    public void onStartUpdateClicked(View v) {

        // Keeps the display awake for the whole update; each of the three final callbacks clears
        // this flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Dismissed by the first onProgress call, or by either error callback if no progress ever
        // arrives.
        LoadingDialog.show(this,true);

        // Fades the status text from invisible to fully visible over 500 ms, then reverses, with
        // no end. It only runs while onProgress reports -1.
        final Animation blinkAnimation = new AlphaAnimation(0, 1);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        // Resetting the text and the bar to 0 here means a retry after an error starts from an
        // empty bar.
        beginButton.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        // A new controller is built on every click. The button is hidden on watch screens, so a
        // null updateType does not reach this point through the layout button.
        DfuController dfuController = new DfuController(this, updateType);
        dfuController.start(new FirmwareUpdateCallbacks.Listener() {
            @Override
            public void onProgress(int progress) {
                // Called on every progress report, not only the first one, so hide must be
                // harmless when nothing is showing.
                LoadingDialog.hide();
                // -1 means the device is still connecting, which shows the connect text with the
                // blink. Any other value goes straight to the bar, for example 37 sets progress to
                // 37 and stops the blink.
                if (progress == -1) {
                    statusText.setText(getString(R.string.String_Sync_Band_ConnectDevice));
                    statusText.startAnimation(blinkAnimation);
                } else {
                    // Stops the blink started by a previous -1 report, so the updating text holds
                    // still.
                    statusText.clearAnimation();
                    statusText.setText(getString(R.string.String_Device_DFU_Updating));
                    progressBar.setProgress(progress);
                }


            }

            @Override
            public void onCompleted() {
                // Completion clears the keep-awake flag and the blink before the success text is
                // set.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                statusText.clearAnimation();
                statusText.setText(getString(R.string.String_Device_DFU_Update_Success));
                try {
                    // An empty string means there is no known version for this name, so the stored
                    // records are left untouched.
                    String firmwareVersion = getFirmwareVersion();
                    if (!firmwareVersion.isEmpty()) {
                        // Keep the first matching device and remove any duplicates
                        DeviceInfo userDevice = null;
                        // Keeps the first stored record whose name equals deviceName and deletes
                        // every later match by MAC address. Example: three records for
                        // MelriDor_CAREX leave only the first one.
                        for(DeviceInfo device : ContractHelper.getInstance(FirmwareUpdateActivity.this).getDevices()) {
                            if (device.getDeviceName().equals(deviceName)) {
                                if (userDevice != null) {
                                    ContractHelper.getInstance(FirmwareUpdateActivity.this).deleteDevice(device.getMacAddress());
                                } else {
                                    userDevice = device;
                                }
                            }
                        }

                        // Nothing is written when no stored record has this device name.
                        if (userDevice != null) {
                            // Parses the record's stored JSON, overwrites or adds
                            // "firmwareVersion", and saves the record back under its own MAC
                            // address.
                            JSONObject jsonObject = new JSONObject(userDevice.getDeviceJson());
                            jsonObject.put("firmwareVersion", firmwareVersion);
                            userDevice.setDeviceJson(jsonObject.toString());
                            ContractHelper.getInstance(FirmwareUpdateActivity.this).updateDevice(userDevice, userDevice.getMacAddress());
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Sits in finally, so the success dialog appears whether or not the record
                    // update above threw.
                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                    // Cannot be cancelled, so the OK button, which also finishes the activity, is
                    // the only way out.
                    builder.setCancelable(false);
                    builder.setMessage(R.string.String_Device_DFU_Update_Success);
                    builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FirmwareUpdateActivity.this.finish();
                        }
                    });
                    // Skips showing the dialog when the activity is already finishing, since a
                    // dialog needs a live window.
                    if (!isFinishing())
                        builder.show();
                }
            }

            @Override
            public void onErrorWithMessage(int code, String message) {
                // Same cleanup as onError, plus the reboot check and the callback's own message
                // text.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                statusText.clearAnimation();
                statusText.setText(getString(R.string.ERR_031_DEVICE_FIRMWARE_UPDATE_FAILED));
                // Only MelriDor_CARE2 is rebooted after a failed update. The other models are left
                // as they are.
                if (deviceName.equals("MelriDor_CARE2")) {
                    BleConnectionHelper.rebootDevice();
                }
                // Hides the loading dialog in case the error arrives before any progress callback.
                LoadingDialog.hide();
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                builder.setCancelable(false);
                // ErrorMessages builds the text from both the code and the message given by the
                // controller.
                builder.setMessage(ErrorMessages.getMessage(code, message));
                builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // OK puts the screen back into its pre-update state so the user can tap
                        // begin again; the bar is reset at the next start.
                        beginButton.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if (!isFinishing())
                    builder.show();
            }

            @Override
            public void onError(int code) {
                // Handles a failure that has only a code: no reboot, and the message is built from
                // the code alone.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                statusText.clearAnimation();
                statusText.setText(getString(R.string.ERR_031_DEVICE_FIRMWARE_UPDATE_FAILED));
                LoadingDialog.hide();
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                builder.setCancelable(false);
                // Passes null for the message, so the text comes from the code alone.
                builder.setMessage(ErrorMessages.getMessage(code, null));
                builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        beginButton.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if (!isFinishing())
                    builder.show();
            }
        });
    }

}
