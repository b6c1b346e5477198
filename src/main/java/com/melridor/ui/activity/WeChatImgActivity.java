/*
 * Shows a share-code image for one stored device and lets the user save it. onCreate finds the
 * first stored device whose name equals the "DeviceName" extra and asks the repository for the
 * image by that device's MAC address and name. The bitmap is set on the UI thread, which also
 * marks the image as loaded. onDownload saves only after that, and only when storage permission is
 * granted.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melridor.account.DeviceInfo;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import java.util.List;

public class WeChatImgActivity extends Activity {
    private ImageView imageView;
    /**
     * Gates onDownload; set true only once the bitmap is on screen, and false on error.
     */
    private boolean imageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_img);
        imageView = (ImageView)findViewById(R.id.img);

        final String deviceName = getIntent().getStringExtra("DeviceName");

        final DataRepository repository = new DataRepository();
        List<DeviceInfo> devices = repository.getDevices(this);
        // Only the first matching device is used; with no match no request runs and no dialog
        // opens, so the image stays empty and download does nothing.
        for (DeviceInfo d : devices) {
            if (d.getDeviceName().equals(deviceName)) {
                LoadingDialog.show(this, false);
                repository.getShareCode(this, d.getMacAddress(), deviceName, new DataCallbacks.ImageListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap, String id) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.hide();
                                imageView.setImageBitmap(bitmap);
                                imageLoaded = true;
                            }
                        });
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                        LoadingDialog.hide();
                        imageLoaded = false;
                        ErrorMessages.showError(error_code, msg);
                    }
                });
                break;
            }
        }
    }

    public void onBack(View v) {
        finish();
    }

    public void onDownload(View view) {
        if (imageLoaded) {
            // Without storage permission nothing is saved on this tap; the success toast shows
            // only when saveImage returns true.
            if (ContractHelper.checkPermission(AppState.PermissionType.storage, this)) {
                if (ErrorMessages.saveImage(imageView)) {
                    Toast.makeText(this, getString(R.string.String_Save_Img_Success), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
