/*
 * Shows the account page: nickname, username and gid from the locally stored device info, the
 * account's validation state, the avatar, and a menu of items that onClick routes to other
 * activities. refreshUserInfo runs when the view is set up, after a successful cloud fetch and
 * after the profile editor returns. When the local gid is 0, it starts one cloud sync, guarded by
 * cloudSyncRequested. loadAvatar fetches the photo URL on a background thread and binds it with
 * xUtils. Results from the profile editor and the health item chooser either restart MainActivity
 * or refresh the page.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.account.DeviceInfo;
import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.CopyRightActivity;
import com.melridor.ui.activity.CustomerServiceActivity;
import com.melridor.ui.activity.DrugReminderActivity;
import com.melridor.ui.activity.HealthItemChooseActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.OtherIntoActivity;
import com.melridor.ui.activity.QAEngineerModeActivity;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.util.ErrorMessages;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set when loadAvatar finishes and passed to SetUserDataActivity; null until the first load
     * completes.
     */
    private String photoUrl;
    /**
     * Serves local device info, the cloud fetch and the photo URL lookup.
     */
    private final DataRepository accountManager = new DataRepository();
    public TextView nicknameView;
    /**
     * Set once and never cleared, so only the first refresh that sees gid 0 starts a cloud
     * request.
     */
    private boolean cloudSyncRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        loadAvatar();
    }

    private void initView() {
        if (getView() != null) {
            // The engineer-mode entry is shown only when ContractHelper reports engineer mode; its
            // click listener is attached either way.
            getView().findViewById(R.id.btn_enginnermode).setVisibility(ContractHelper.isEngineerMode(getActivity()) ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.btn_enginnermode).setOnClickListener(this);
            getView().findViewById(R.id.data).setOnClickListener(this);
            getView().findViewById(R.id.exit).setOnClickListener(this);
            getView().findViewById(R.id.health_item).setOnClickListener(this);
            getView().findViewById(R.id.drug_tip).setOnClickListener(this);
            getView().findViewById(R.id.ohter_into).setOnClickListener(this);
            getView().findViewById(R.id.start_sport).setVisibility(View.GONE);
            getView().findViewById(R.id.customer_service).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.customer_service).setOnClickListener(this);
            getView().findViewById(R.id.about).setOnClickListener(this);
            refreshUserInfo();
        }

    }

    /**
     * Does nothing when the fragment has no view; otherwise it re-reads the local device info on
     * each call, so it shows whatever the repository last stored.
     */
    public void refreshUserInfo() {
        if (getView() != null) {

            // The row background and the "invalidated" hint both follow
            // AppState.isAccountValidated.
            if (!AppState.isAccountValidated)
                getView().findViewById(R.id.ll_me_account).setBackgroundResource(R.drawable.btn_login_selector);
            else {
                getView().findViewById(R.id.ll_me_account).setBackgroundResource(R.drawable.setting_btn_selector);
            }
            getView().findViewById(R.id.text_invalidated).setVisibility(AppState.isAccountValidated ? View.GONE : View.VISIBLE);
            DeviceInfo2 userProfile = accountManager.getLocalDeviceInfo2(getContext());
            nicknameView = (TextView) getView().findViewById(R.id.nickname);
            nicknameView.setText(userProfile.getNickname());
            ((TextView) getView().findViewById(R.id.text_frag_me_username)).setText(String.format(getString(R.string.String_User_Name), userProfile.getUsername()));
            ((TextView) getView().findViewById(R.id.text_frag_me_gid)).setText(String.format(getString(R.string.String_GID), userProfile.getGid()));

            // The success callback calls this method again; because the flag is already set, that
            // call cannot start a second sync even if gid is still 0.
            if (userProfile.getGid() == 0 && !cloudSyncRequested) {
                cloudSyncRequested = true;
                syncCloudData();
            }
        }
    }

    /**
     * 同步 Cloud 資料，update gid 用
     */
    private void syncCloudData() {
        // The callback may arrive off the main thread, hence the hop through runOnUiThread before
        // touching views.
        accountManager.getDeviceInfo2(getActivity(), DataRepository.DataSource.Cloud, new DataCallbacks.Listener() {
            @Override
            public void onSuccess(DeviceInfo2 data) {
                // The fragment may have been detached by the time the cloud reply arrives; in that
                // case the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUserInfo();
                        }
                    });
                }
            }

            // On failure the page keeps showing the local values.
            @Override
            public void onError(int statusCode, String message) {
            }
        });
    }

    /**
     * load user photo
     */
    private void loadAvatar() {
        // Read here, while the fragment is attached: the task may run after it is detached. The
        // "gid" preference holds an integer string, since MainActivity opens only with one.
        final Context context = getActivity();
        final String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
        // Raw AsyncTask: doInBackground returns the URL as an Object, and onPostExecute casts it
        // back to String.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return accountManager.getPhotoUrl(context, Integer.parseInt(gid));
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The view may be gone by the time the background lookup ends, so binding is
                // skipped then.
                if (getView() != null) {
                    // The corner radius is half the pixel size of 90 dp: if dpToPx returns 270 px,
                    // the radius is 135.
                    ImageOptions options = new ImageOptions.Builder()
                            .setRadius(ErrorMessages.dpToPx(getContext(), 90.0F) / 2)
                            .setCrop(true)
                            .setLoadingDrawableId(R.drawable.login_logo)
                            .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                            .build();
                    photoUrl = (String) o;
                    x.image().bind((ImageView) getView().findViewById(R.id.photo), photoUrl, options);
                }

            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 comes from the data item: 1111 finishes the host and starts MainActivity
        // afresh, while 1112 redraws the text and reloads the avatar.
        if (requestCode == 111) {
            if (resultCode == 1111) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            } else if (resultCode == 1112) {//修改用戶訊息
                refreshUserInfo();
                loadAvatar();
            }
        } else if (requestCode == 222) {
            // Request 222 comes from the health item chooser; an OK result restarts MainActivity
            // the same way.
            if (resultCode == Activity.RESULT_OK){
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.about:
                startActivity(new Intent(getActivity(), CopyRightActivity.class));
                break;

            case R.id.ohter_into:
                // Looks for the first device whose name is one of the two models and stops there;
                // with no match, modelName ends as the last device's name (or empty when there are
                // no devices) and the firmware version stays empty.
                List<DeviceInfo> devices = new DataRepository().getDevices(getContext());
                String modelName = "";
                String firmwareVersion = "";
                for (DeviceInfo device : devices) {
                    modelName = device.getDeviceName();
                    if (modelName.equals("MelriDor_CAREX") || modelName.equals("MelriDor_CAREXPlusHR")) {
                        try {
                            // The firmware version is read from the device's JSON; a parse failure
                            // leaves it empty, but the loop still stops at this device.
                            firmwareVersion = new JSONObject(device.getDeviceJson()).getString("firmwareVersion");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                startActivity(new Intent(getActivity(), OtherIntoActivity.class)
                        .putExtra("DeviceName", modelName)
                        .putExtra("FirmwareVersion", firmwareVersion)
                );
                break;

            case R.id.drug_tip:
                startActivity(new Intent(getActivity(), DrugReminderActivity.class));
                break;

            case R.id.health_item:
                // Started for a result so onActivityResult can restart MainActivity on request
                // 222.
                startActivityForResult(new Intent(getActivity(), HealthItemChooseActivity.class), 222);
                break;

            case R.id.data:
                Intent intent = new Intent(getActivity(), SetUserDataActivity.class);
                // Passes the current photoUrl, which is still null if loadAvatar has not finished.
                intent.putExtra("isNeedToStartMainActivity", false);
                intent.putExtra("photoUrl", photoUrl);
                startActivityForResult(intent, 111);
                break;

            case R.id.exit:
                // Logout, including any navigation that follows it, is left to ContractHelper.
                ContractHelper.logout(getActivity());
                break;

            case R.id.start_sport:
                startActivity(new Intent(getActivity(),
                        ActivityTrackerActivity.class));
                break;

            case R.id.customer_service:
                startActivity(new Intent(getActivity(), CustomerServiceActivity.class));
                break;

            case R.id.btn_enginnermode:
                startActivity(new Intent(getActivity(), QAEngineerModeActivity.class));
                break;

        }
    }
}
