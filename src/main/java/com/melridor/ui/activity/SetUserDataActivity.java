package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.cloud.callback.CommentListeners.CloudSyncCallback;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.fragment.HeightWeightFragment;
import com.melridor.ui.fragment.PhotoFragment;
import com.melridor.ui.fragment.SexFragment;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

/**
 * The profile set-up: SexFragment, HeightWeightFragment and PhotoFragment in turn edit userProfile
 * (the stored profile). Past the last page the profile is saved to the cloud (and so locally), then
 * the chosen photo. Result 1112 = the profile changed; with "isNeedToStartMainActivity" (the first
 * set-up after signing in) the main screen is started instead, and the result is 1111.
 */
public class SetUserDataActivity extends BaseTitleActivity {

    public DeviceInfo2 userProfile;
    private boolean isNeedToStartMainActivity;
    private String photoUrl;
    private String imagePath;
    private int page = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_data);
        setTitle(getString(R.string.me_set_up_title));
        isNeedToStartMainActivity = getIntent().getBooleanExtra("isNeedToStartMainActivity", false);
        photoUrl = getIntent().getStringExtra("photoUrl");
        userProfile = new DataRepository().getLocalDeviceInfo2(this);
        goToNextPage(true);
    }

    /** The next page (or back one); past the last page the profile is saved. */
    public void goToNextPage(boolean next) {
        page += next ? 1 : -1;
        if (page < 0) {
            finish();
            return;
        }
        if (page > 2) {
            page = 2;
            save();
            return;
        }
        Fragment fragment = page == 0 ? new SexFragment() : page == 1 ? new HeightWeightFragment() : new PhotoFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.set_user_data_content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        goToNextPage(false);
    }

    /** The cropped photo PhotoFragment chose (a file path). */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getSelectedImagePath() {
        return imagePath;
    }

    /** The current avatar's address, as the caller passed it. */
    public String getPhotoUrl() {
        return photoUrl;
    }

    private void save() {
        LoadingDialog.show(this, false);
        final DataSyncManager syncManager = new DataSyncManager();
        syncManager.uploadProfile(this, DataSyncManager.SyncTarget.Cloud, userProfile, new CloudSyncCallback() {
            @Override
            public void onSuccess() {
                if (imagePath == null) {
                    saved();
                    return;
                }
                syncManager.uploadAvatar(SetUserDataActivity.this, imagePath, new CloudSyncCallback() {
                    @Override
                    public void onSuccess() {
                        saved();
                    }

                    @Override
                    public void onError(int code, String message) {
                        failed(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                failed(code, message);
            }
        });
    }

    private void saved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.hide();
                if (isNeedToStartMainActivity) {
                    startActivity(new Intent(SetUserDataActivity.this, MainActivity.class));
                    setResult(1111);
                } else {
                    setResult(1112);
                }
                finish();
            }
        });
    }

    /** The user stays on the last page and may tap Next again. */
    private void failed(int code, String message) {
        LoadingDialog.hide();
        ErrorMessages.showError(code, message);
    }
}
