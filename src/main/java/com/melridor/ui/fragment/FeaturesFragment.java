/*
 * Renders one settings page for a given device model and page number, then wires that page's
 * controls to the hosting FeaturesActivity. onCreateView reads the "deviceId" and "index"
 * arguments and picks a layout resource by name. onActivityCreated, which runs once that view
 * exists, uses the same two fields to decide which controls to set up. Step-goal, enable and
 * screen-lock controls write straight to the activity's bandController, the weight wheel saves a
 * body-weight record through DataSyncManager, and the login page keeps a checkbox in step with the
 * stored QQ login.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.bluetooth.pairing.LoginType;
import com.melridor.contract.ContractHelper;
import com.melridor.customizeclass.DeviceController;
import com.melridor.account.ActivitySummary;
import com.melridor.account.DeviceInfo;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;
import com.melridor.ui.view.LoopView;
import com.melridor.ui.view.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesFragment extends Fragment {
    /**
     * Set only for the watch-type ids in onCreateView; for every other id it stays empty.
     */
    private String subtitle = "";
    private String deviceId;
    /**
     * Page number within the device's settings sequence. It forms part of the layout name and also
     * selects which controls get wired.
     */
    private int index;
    /**
     * Hold the wheels' display strings so the selection listeners can map a picked position back
     * to a value; each is null until its init method runs.
     */
    private List<String> stepTargets = null;
    private List<String> weightValues = null;
    private CheckBox qqCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be FeaturesActivity or this cast fails; the listeners below depend on its
        // bandController and loginController fields.
        FeaturesActivity activity = (FeaturesActivity) getActivity();
        Bundle args = getArguments();
        // The arguments bundle is read without a null check, so both keys must be supplied.
        deviceId = args.getString("deviceId");
        index = args.getInt("index");
        int resId = 0;
        // Each case builds a layout name from a per-model prefix plus the page index. For example,
        // deviceId "carex" with index 3 looks up "fragment_features_carex_3". getIdentifier
        // returns 0 when no layout has that name.
        switch (deviceId) {
            case "w110iplus": //110i PLUS
                subtitle = getString(R.string.String_GW001_Personal_Interface_Setting_Subtitle);
                resId = getResources().getIdentifier("fragment_features_110iplus_" + index, "layout", activity.getPackageName());
                break;
            case "wxpro": //X_PRO
                subtitle = getString(R.string.String_GW003_Personal_Interface_Setting_Subtitle);
                resId = getResources().getIdentifier("fragment_features_xpro_" + index, "layout", activity.getPackageName());
                break;
            case "carewatch": //Care_Watch
                subtitle = getString(R.string.String_GW004_Personal_Interface_Setting_Subtitle);
                resId = getResources().getIdentifier("fragment_features_carewatch_" + index, "layout", activity.getPackageName());
                break;
            case "w110i": //110i
                subtitle = getString(R.string.String_GW005_Personal_Interface_Setting_Subtitle);
                resId = getResources().getIdentifier("fragment_features_110i_" + index, "layout", activity.getPackageName());
                break;
            case "spovanpilot":
                subtitle = getString(R.string.String_SpovanPilot_Personal_Interface_Setting_Subtitle);
                resId = getResources().getIdentifier("fragment_features_spovanpilot_" + index, "layout", activity.getPackageName());
                break;
            case "w820i":
                subtitle = getString(R.string.String_GW002_Personal_Interface_Setting_Subtitle);
                resId = getResources().getIdentifier("fragment_features_820i_" + index, "layout", activity.getPackageName());
                break;
            case "care":
                resId = getResources().getIdentifier("fragment_features_care_" + index, "layout", activity.getPackageName());
                break;
            case "careone":
                resId = getResources().getIdentifier("fragment_features_careone_" + index, "layout", activity.getPackageName());
                break;
            case "care2hr":
                resId = getResources().getIdentifier("fragment_features_care2hr_" + index, "layout", activity.getPackageName());
                break;
            case "carex":
                resId = getResources().getIdentifier("fragment_features_carex_" + index, "layout", activity.getPackageName());
                break;
            case "carexhr":
                resId = getResources().getIdentifier("fragment_features_carexhr_" + index, "layout", activity.getPackageName());
                break;
            // "carexe" and "carexu" share one layout set, as do "carexc" and "carexz" below.
            case "carexe":
            case "carexu":
                resId = getResources().getIdentifier("fragment_features_carexe_" + index, "layout", activity.getPackageName());
                break;
            case "carexc":
            case "carexz":
                resId = getResources().getIdentifier("fragment_features_carexc_" + index, "layout", activity.getPackageName());
                break;

            case "w790":
                resId = getResources().getIdentifier("fragment_features_790_" + index, "layout", activity.getPackageName());
                break;
            case "wxpro2":
                resId = getResources().getIdentifier("fragment_features_xpro2_" + index, "layout", activity.getPackageName());
                break;
            case "fit":
                resId = getResources().getIdentifier("fragment_features_fit_" + index, "layout", activity.getPackageName());
                break;
            case "fitplus":
                resId = getResources().getIdentifier("fragment_features_fitplus_" + index, "layout", activity.getPackageName());
                break;
            // "pulse" and any unlisted id leave resId at 0.
            case "pulse":
                break;
            default:
                break;
        }

        // Inflated without attaching; the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(resId, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() is available to the helpers below. Page numbers
        // differ by family. Care, carex and careone put the step goal at 3, the login page at 4
        // and the enable switch at 5. The carexhr/carexz/carexe/carexc/carexu group places each
        // one page later and adds a screen-lock switch at 7.
        switch (deviceId) {
            case "care":
            case "carex":
            case "careone":
                if (index == 3) {
                    initStepTargetView();
                } else if (index == 4) {
                    initView();
                } else if (index == 5) {
                    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.checkbox);
                    // The box is set from the controller before the listener is attached, so this
                    // initial sync does not write the same value back to the controller.
                    checkBox.setChecked(((FeaturesActivity) getActivity()).bandController.getEnabled() == DeviceController.BooleanFlag.True);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            ((FeaturesActivity) getActivity()).bandController.setEnabled(b ? DeviceController.BooleanFlag.True : DeviceController.BooleanFlag.False);
                        }
                    });
                }
                break;
            case "carexhr":
            case "carexz":
            case "carexe":
            case "carexc":
            case "carexu":
                if (index == 4) {
                    initStepTargetView();
                } else if (index == 5) {
                    initView();
                } else if (index == 6) {
                    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.checkbox);
                    checkBox.setChecked(((FeaturesActivity) getActivity()).bandController.getEnabled() == DeviceController.BooleanFlag.True);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            ((FeaturesActivity) getActivity()).bandController.setEnabled(b ? DeviceController.BooleanFlag.True : DeviceController.BooleanFlag.False);
                        }
                    });
                } else if (index == 7) {
                    // Same pattern for the screen-lock flag, read and written through its own
                    // getter and setter.
                    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.checkbox_screen_lock);
                    checkBox.setChecked(((FeaturesActivity) getActivity()).bandController.getScreenLockEnabled() == DeviceController.BooleanFlag.True);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            ((FeaturesActivity) getActivity()).bandController.setScreenLockEnabled(b ? DeviceController.BooleanFlag.True : DeviceController.BooleanFlag.False);
                        }
                    });
                }
                break;
            // care2hr wires only two pages: the step goal at 1 and the enable switch at 2.
            case "care2hr":
                if (index == 1) {
                    initStepTargetView();
                } else if (index == 2) {
                    CheckBox checkBox2 = (CheckBox) getView().findViewById(R.id.checkbox);
                    checkBox2.setChecked(((FeaturesActivity) getActivity()).bandController.getEnabled() == DeviceController.BooleanFlag.True);
                    checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            ((FeaturesActivity) getActivity()).bandController.setEnabled(b ? DeviceController.BooleanFlag.True : DeviceController.BooleanFlag.False);
                        }
                    });
                }
                break;
            case "fit":
            case "fitplus":
                // Scales wire only page 2, to the weight wheel.
                if (index == 2) {
                    initWeightView();
                }
                break;
            // Watch ids wire no controls here.
            case "wxpro":
            case "wxpro2":
            case "spovanpilot":
            case "w820i":
            case "w110iplus":
            case "w110i":
            case "carewatch":
                break;
        }
    }

    /**
     * Fills the wheel with goals from 8000 to 50000 in steps of 1000, which is 43 entries. Each
     * entry's text is the number followed by the localized unit string.
     */
    private void initStepTargetView() {
        int minStep = 8000;
        int maxStep = 50000;
        stepTargets = new ArrayList<>();
        for (int i = minStep; i <= maxStep; i+=1000) {
            stepTargets.add(i + getString(R.string.String_Step_Target_Unit));
        }

        LoopView loopView = (LoopView) getView().findViewById(R.id.loopview);

        loopView.setList(stepTargets);
        loopView.setTextSize(30);
        // Position 2 is preselected, which is the 10000 entry (8000, 9000, 10000).
        loopView.setCurrentItem(2);
        loopView.setColor(0, Color.parseColor("#fe6005"), 0);
        loopView.setLinWidth(200);
        loopView.setCyclic(false);

        // On each pick the unit text is stripped off again and the remaining digits are parsed, so
        // position 5 sends 13000 to the controller.
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                ((FeaturesActivity) getActivity()).bandController.setStepTarget(Integer.parseInt(stepTargets.get(index).replace(getString(R.string.String_Step_Target_Unit), "")));
            }
        });
    }

    /**
     * Builds weights from 30.0 to 80.0 in 0.1 steps by looping over whole tenths (300 to 800),
     * which gives 501 entries without adding up float steps; for example i = 305 becomes "30.5".
     */
    private void initWeightView() {
        float minWeight = 30.0f;
        float maxWeight = 80.0f;
        weightValues = new ArrayList<>();
        for (int i = (int) (minWeight * 10); i <= (int) (maxWeight * 10); i++) {
            weightValues.add((float) i / 10 + "");
        }

        LoopView loopView = (LoopView) getView().findViewById(R.id.loopview);
        loopView.setList(weightValues);
        loopView.setTextSize(30);
        loopView.setColor(0, Color.parseColor("#fe6005"), 0);


        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // A failed parse, or a weight that rounds to 0, leaves success false and nothing
                // is saved. Every value in this list rounds to at least 30, so in practice the
                // check guards the parse.
                boolean success = false;
                float weight = 0.0f;
                try {
                    weight = Float.parseFloat(weightValues.get(index).toString());
                    success = Math.round(weight) > 0;
                } catch (Exception e) {

                }

                if (!success) {
                    return;
                }

                // The record is stamped one second before now.
                Date recordDate = ContractHelper.addTime(new Date(), Calendar.SECOND, -1);
                // Remove the local zone offset so the record is stored in GMT
                long GMTDeviationMS = 0;
                // Daylight savings are added only when the record time falls in daylight time. For
                // example, at UTC+8 with no daylight saving, 28,800,000 ms is subtracted, so an
                // instant that reads 20:00 locally becomes one that reads 12:00 locally, the UTC
                // wall-clock time.
                if (TimeZone.getDefault().inDaylightTime(recordDate)) {
                    GMTDeviationMS += TimeZone.getDefault().getDSTSavings();
                }
                GMTDeviationMS += TimeZone.getDefault().getRawOffset();
                recordDate = new Date(recordDate.getTime() - GMTDeviationMS);

                // Start and end are the same instant, giving a single point-in-time weight entry
                // that is saved as a one-item list.
                ActivitySummary summary = new ActivitySummary();
                summary.setStartTime(recordDate);
                summary.setEndTime(recordDate);
                summary.setWeight(weight);
                ArrayList<ActivitySummary> summaries = new ArrayList<>();
                summaries.add(summary);

                DataSyncManager manager = new DataSyncManager();
                manager.saveActivitySummaries(getContext(), summaries);
            }
        });
    }

    /**
     * Sets up the login page. The QQ checkbox mirrors whether a QQ login is stored, and a further
     * row is shown only for models that pass the firmware check below.
     */
    private void initView() {
        qqCheckBox = (CheckBox) getView().findViewById(R.id.qq_checkbox);
        qqCheckBox.setChecked(ContractHelper.getQqLogin(getActivity()) != null);
        qqCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking starts a login behind a loading dialog. Whatever the outcome, the box
                // is then reset from the stored login rather than from the tap, so it stays
                // checked only if a login was actually stored.
                if (checked) {
                    LoadingDialog.show(getContext(), true);
                    ((FeaturesActivity) getActivity()).loginController.login(LoginType.PlatformType.QQ, getActivity(), new ConnectCallback.ConnectResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            // onResult ignores its flag and uploads whatever login is stored at
                            // that moment.
                            new DataSyncManager().uploadQqLogin(getActivity(), ContractHelper.getQqLogin(getActivity()), false, new CommentListeners.CloudSyncCallback() {
                                @Override
                                public void onSuccess() {
                                    LoadingDialog.hide();
                                    // The upload answers on its own thread: the box is set on the
                                    // UI thread, where a tap on it can't race the answer.
                                    qqCheckBox.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            qqCheckBox.setChecked(ContractHelper.getQqLogin(getActivity()) != null);
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    LoadingDialog.hide();
                                    qqCheckBox.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            qqCheckBox.setChecked(ContractHelper.getQqLogin(getActivity()) != null);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            LoadingDialog.hide();
                            // If no login is stored, this unchecks the box. That re-enters this
                            // listener's else branch, which clears the stored login again before
                            // the error is shown.
                            qqCheckBox.setChecked(ContractHelper.getQqLogin(getActivity()) != null);
                            ErrorMessages.showError(errorCode, message);
                        }
                    });
                } else {
                    // Unchecking clears the stored login. The setChecked below then matches the
                    // box's current state, so it does not fire this listener again.
                    ContractHelper.setQqLogin(getActivity(), null);
                    qqCheckBox.setChecked(ContractHelper.getQqLogin(getActivity()) != null);
                }
            }
        });

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.wechat_run);

        // Only "carex" and "carexhr" map to a stored device name; for any other id, model stays
        // empty and the row ends up hidden.
        String model = "";
        if (deviceId.equals("carex")) {
            model = "MelriDor_CAREX";
        } else if (deviceId.equals("carexhr")) {
            model = "MelriDor_CAREXPlusHR";
        }

        List<DeviceInfo> devices = new DataRepository().getDevices(getActivity());
        String firmwareVersion = "";
        // Takes the firmware version from the first stored device whose name equals model. A JSON
        // error, or no matching device, leaves it empty.
        for (DeviceInfo deviceInfo : devices) {
            if (!deviceInfo.getDeviceName().equals(model)) {
                continue;
            }

            try {
                JSONObject infoJson = new JSONObject(deviceInfo.getDeviceJson());
                firmwareVersion = infoJson.getString("firmwareVersion");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            break;
        }

        // Copied into a final local so the click listener can capture it.
        final String deviceName = model;
        // Versions are compared as strings, one character at a time. "2.10.00" passes because '1'
        // > '0' at the third character, while an empty version fails. The carexhr model shows the
        // row whatever its firmware.
        if ((model.equals("MelriDor_CAREX") && firmwareVersion.compareTo("2.02.01") >= 0) || (model.equals("MelriDor_CAREXPlusHR"))) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), WeChatImgActivity.class)
                            .putExtra("DeviceName", deviceName));
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }
    }
}
