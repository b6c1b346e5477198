/*
 * Runs the second step of connecting a watch or band. It picks a layout and device model from the
 * host activity's deviceId, checks that location is permitted and, on API 23 and up, switched on,
 * then starts a PairingManager session. The manager reports back through pairingCallback.
 * Depending on the model and the pairing type, the fragment either opens FeaturesActivity at once
 * or waits for the user to type into edit_code. mTextWatcher turns that input into either a
 * 6-character PIN (setPin) or a 4-character code (confirmPairCode), and pinReady, set by
 * onSystemPairing, chooses between the two for the 820i models.
 */
package com.melridor.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.manager.callback.DeviceSetupCallbacks.PairingCallback;
import com.melridor.bluetooth.pairing.PairingManager;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ConnectDeviceActivity;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import java.lang.reflect.Field;

public class ConnectDeviceNextFragment extends Fragment {
    /**
     * Key copied from ConnectDeviceActivity in onCreateView. It selects the layout and the model,
     * and it is passed to FeaturesActivity as the "deviceId" extra.
     */
    private String deviceId;
    /**
     * Model handed to PairingManager and tested by both switch blocks; it stays MelriDorCare when
     * deviceId matches no case.
     */
    private AppState.DeviceType2 deviceModel = AppState.DeviceType2.MelriDorCare;
    private ConnectDeviceActivity connectActivity;
    /**
     * Dialog asking the user to accept system bonding, kept so onPairCode, onError and onPause can
     * dismiss it.
     */
    private AlertDialog bondDialog;
    /**
     * Created lazily by checkLocationEnabled or by the PIN path of the text watcher, then reused;
     * the 4-character code path needs it to exist already.
     */
    private PairingManager pairingManager;
    /**
     * True once onSystemPairing has switched the screen to 6-digit entry; it is read only for the
     * 820i models.
     */
    private boolean pinReady;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Assumes the host is ConnectDeviceActivity; any other host fails this cast.
        connectActivity = (ConnectDeviceActivity) getActivity();
        deviceId = connectActivity.deviceId;
        int layoutId;
        // A null deviceId throws here. An unknown id returns no view, so the text watcher is
        // skipped, but pairing still starts with the default MelriDorCare model.
        switch (deviceId) {
            case "wxpro":
                deviceModel = AppState.DeviceType2.GoWatchXPRO;
                layoutId = R.layout.fragment_connect_xpro_2;
                break;
            case "w820i":
                deviceModel = AppState.DeviceType2.GoWatch820i;
                layoutId = R.layout.fragment_connect_820i_2;
                break;
            case "w110i":
                deviceModel = AppState.DeviceType2.GoWatch110i;
                layoutId = R.layout.fragment_connect_110i_2;
                break;
            case "w110iplus":
                deviceModel = AppState.DeviceType2.GoWatch110iPlus;
                layoutId = R.layout.fragment_connect_110iplus_2;
                break;
            case "carex":
                deviceModel = AppState.DeviceType2.MelriDorCareX;
                layoutId = R.layout.fragment_connect_carex_2;
                break;
            case "carewatch":
                deviceModel = AppState.DeviceType2.CareWatch;
                layoutId = R.layout.fragment_connect_carewatch_2;
                break;
            case "carexhr":
                deviceModel = AppState.DeviceType2.MelriDorCareXHR;
                layoutId = R.layout.fragment_connect_carexhr_2;
                break;
            case "care":
                deviceModel = AppState.DeviceType2.MelriDorCare;
                layoutId = R.layout.fragment_connect_care_2;
                break;
            case "carexe":
                deviceModel = AppState.DeviceType2.MelriDorCareXe;
                layoutId = R.layout.fragment_connect_carexe_2;
                break;
            case "carexc":
                deviceModel = AppState.DeviceType2.MelriDorCareXc;
                layoutId = R.layout.fragment_connect_carexc_2;
                break;
            // carexu reuses the carexe layout and carexz below reuses the carexc layout, while
            // each keeps its own model.
            case "carexu":
                deviceModel = AppState.DeviceType2.MelriDorCareXu;
                layoutId = R.layout.fragment_connect_carexe_2;
                break;
            case "carexz":
                deviceModel = AppState.DeviceType2.MelriDorCareXz;
                layoutId = R.layout.fragment_connect_carexc_2;
                break;
            case "careone":
                deviceModel = AppState.DeviceType2.MelriDorCareOne;
                layoutId = R.layout.fragment_connect_careone_2;
                break;
            case "wxpro2":
                deviceModel = AppState.DeviceType2.GoWatchXPRO2;
                layoutId = R.layout.fragment_connect_xpro2_2;
                break;
            case "w790":
                deviceModel = AppState.DeviceType2.GoWatch790;
                layoutId = R.layout.fragment_connect_790_2;
                break;
            case "fit":
                deviceModel = AppState.DeviceType2.MelriDorFit;
                layoutId = R.layout.fragment_connect_fit_2;
                break;
            case "fitplus":
                deviceModel = AppState.DeviceType2.MelriDorFitPlus;
                layoutId = R.layout.fragment_connect_fitplus_2;
                break;
            case "pulse":
                deviceModel = AppState.DeviceType2.MelriDorPulse;
                layoutId = R.layout.fragment_connect_pulse_2;
                break;
            default:
                Toast.makeText(connectActivity, "error device!", Toast.LENGTH_SHORT).show();
                return null;
        }

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is null when onCreateView returned no view for an unknown deviceId, so no
        // watcher is attached in that case.
        if (getView() != null) {
            ((EditText) getView().findViewById(R.id.edit_code)).addTextChangedListener(mTextWatcher);
        }

        // When this check fails, pairing can start only from onRequestPermissionsResult after a
        // granted location request.
        if (ContractHelper.checkPermission(AppState.PermissionType.location, this)) {
            checkLocationEnabled();
        }
    }

    /**
     * Gate before pairing. On API 23 and up with the GPS provider off, a non-cancelable dialog
     * offers the location settings screen, and either button also pops this fragment, so the step
     * is entered again after enabling location. Below API 23 the GPS state is read but not used,
     * and pairing starts directly.
     */
    private void checkLocationEnabled() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (Build.VERSION.SDK_INT >= 23 && !isGPSEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(connectActivity);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.String_Description_Enable_Gps));
            builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialogInterface.dismiss();
                    try {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    try {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
            // When the activity is finishing no dialog is shown, and the fragment stays without
            // starting pairing.
            if (!connectActivity.isFinishing())
                builder.show();
        } else {
            LoadingDialog.show(connectActivity, false);
            // This is reset on every pairing attempt, so the 820i text handling falls back to the
            // 4-character code until onSystemPairing fires again.
            pinReady = false;
            // A manager built earlier by the text watcher is reused here, keeping the model it was
            // created with.
            if (pairingManager == null) {
                pairingManager = new PairingManager(getActivity(), deviceModel);
            }
            pairingManager.startNewPairing(pairingCallback);
        }
    }


    /**
     * Callback for the main pairing session. Each UI step in it is guarded by a null check on
     * getActivity or getView.
     */
    private final PairingCallback pairingCallback = new PairingCallback() {
        @Override
        public void onPairCode(String pairingType) {
            if (bondDialog != null) {
                bondDialog.dismiss();
            }
            LoadingDialog.hide();
            // Only the listed watches continue straight to the features screen
            boolean pinRequired = true;
            switch (deviceModel) {
                case GoWatchXPRO:
                case GoWatch110i:
                case GoWatch110iPlus:
                case CareWatch:
                // These pair without a code: the callback comes once pairing is done.
                case MelriDorCareOne:
                case GoWatchXPRO2:
                case GoWatch790:
                case MelriDorFit:
                case MelriDorFitPlus:
                case MelriDorPulse:
                    pinRequired = false;
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    // Example: for w820i a pairingType of "SYSTEM_PAIRING" opens FeaturesActivity,
                    // while any other value keeps the screen waiting for input in edit_code.
                    // Models with no case here, such as the CareX variants and MelriDorCare, also
                    // keep pinRequired true.
                    if (pairingType.equals("SYSTEM_PAIRING")) {
                        pinRequired = false;
                    } else {
                        pinRequired = true;
                    }
                    break;
            }
            // Receivers are unregistered only on this path; when a code is still needed they stay
            // registered for the attempt made from the text watcher.
            if (!pinRequired) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startActivityForResult(
                            new Intent(activity, FeaturesActivity.class).putExtra("deviceId", deviceId), 0);
                }
                pairingManager.unregisterReceivers();
            }

        }

        @Override
        public void onSystemPairing() {
            // Set before the view check, so the watcher takes the 6-digit path even if the view is
            // gone.
            pinReady = true;
            if (getView() != null) {
                ((ImageView) getView().findViewById(R.id.img_connect_820i)).setImageResource(R.drawable.connectxpro_pic_match);
                ((TextView) getView().findViewById(R.id.tv_connect_820i)).setText(R.string.String_Watch_PinCode_6_digit_Tips);
                ((EditText) getView().findViewById(R.id.edit_code)).setMaxEms(6);
                // setFilters replaces any existing filters on edit_code with this single
                // 6-character limit. These lookups expect the current layout to contain the 820i
                // image and text ids.
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(6);
                ((EditText) getView().findViewById(R.id.edit_code)).setFilters(filterArray);
                ((EditText) getView().findViewById(R.id.edit_code)).setHint("168818");
            }
        }


        @Override
        public void onPairingRequest(final BluetoothDevice device) {
            LoadingDialog.hide();
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Stored in bondDialog so a later callback or onPause can close it while it is
                // still open.
                bondDialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setMessage(R.string.String_System_Bond_Dialog_Message)
                        .setPositiveButton(R.string.String_System_Bond_Dialog_Button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The only button sends the system pairing request action
                                        // for this device with the PIN variant. The builder's
                                        // default button handling dismisses the dialog.
                                        Intent intent = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
                                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                                        intent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                }
                        )
                        .show();
            }
        }

        @Override
        public void onError(int resultCode, String msg) {
            if (bondDialog != null) {
                bondDialog.dismiss();
            }
            LoadingDialog.hide();
            ErrorMessages.showError(resultCode, msg);
            if (getActivity() != null) {
                // popBackStack throws IllegalStateException once the activity state has been
                // saved; here it is logged instead of crashing.
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Turns input in edit_code into a pairing attempt; only onTextChanged does any work.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The PIN path is taken always for 110i, 110iPlus, CareWatch and XPRO, and for the
            // 820i models only after onSystemPairing. All other models take the 4-character code
            // path through confirmPairCode.
            boolean hasPin = false;
            switch (deviceModel) {
                case GoWatch110i:
                case GoWatch110iPlus:
                case CareWatch:
                    hasPin = true;
                    break;
                case GoWatchXPRO:
                    hasPin = true;
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    hasPin = pinReady;
                    break;
            }
            if (hasPin) {
                // Every change at 6 or more characters sends the whole text again. The 6-character
                // filter is only installed in onSystemPairing, so for a watch that never gets that
                // callback a seventh character resends a 7-character PIN.
                if (s.length() >= 6) {
                    LoadingDialog.show(getContext(), false);
                    if (pairingManager == null) {
                        pairingManager = new PairingManager(getActivity(), deviceModel);
                    }
                    pairingManager.setPin(s.toString());
                }
            } else {
                // Example: typing "1234" sends confirmPairCode on the fourth character. A fifth
                // character sends "12345" as a separate attempt with its own callback.
                if (s.length() >= 4) {
                    LoadingDialog.show(getActivity(), false);
                    // Without a manager there is no session to confirm against, so the loading
                    // dialog just shown is hidden and the screen goes back.
                    if (pairingManager == null) {
                        LoadingDialog.hide();
                        getActivity().onBackPressed();
                    } else {
                        // Unlike pairingCallback, success here always opens FeaturesActivity, and
                        // failure finishes the whole activity rather than popping this fragment.
                        pairingManager.confirmPairCode(s.toString(), new PairingCallback() {
                            @Override
                            public void onPairCode(String pairingType) {
                                LoadingDialog.hide();
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    startActivityForResult(
                                            new Intent(activity, FeaturesActivity.class).putExtra("deviceId", deviceId), 0);
                                }
                                pairingManager.unregisterReceivers();
                            }

                            @Override
                            public void onSystemPairing() {

                            }

                            @Override
                            public void onPairingRequest(BluetoothDevice device) {

                            }

                            @Override
                            public void onError(int resultCode, String msg) {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                    LoadingDialog.hide();
                                    ErrorMessages.showError(resultCode, msg);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code is handled, and only the first grant result is checked; a
        // denial leaves the screen without a pairing session.
        if (requestCode == AppState.permissionRequestCodes[AppState.PermissionType.location.ordinal()] &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationEnabled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the bond dialog when the fragment leaves the foreground. The reference is kept,
        // so onPairCode or onError may call dismiss on it again later.
        if (bondDialog != null) {
            bondDialog.dismiss();
        }

    }

    /**
     * After the normal detach, sets the support Fragment's private mChildFragmentManager field to
     * null by reflection. Any failure, such as no field by that name, is rethrown unchecked and
     * ends the detach with a crash.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the support library's private child fragment manager field
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
