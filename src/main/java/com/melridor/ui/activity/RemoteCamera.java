/*
 * Opens the camera while this screen is in front and shows its preview on the camera_preview
 * surface, then releases the camera in onPause. The camera is not kept in a field here:
 * surfaceCreated and surfaceDestroyed get it back through ContractHelper.getCamera. onResume may
 * open the camera before the surface exists, so the preview starts from whichever comes last,
 * openCamera or surfaceCreated.
 */
package com.melridor.ui.activity;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;

import java.io.IOException;

/**
 * The camera screen of the band's remote shutter: it opens the camera and shows its preview while
 * it is in front. The band's shutter frame (FindPhoneConnection) then takes the picture through
 * ContractHelper.getCamera/takePicture, and so does the shutter button here.
 */
public class RemoteCamera extends FragmentActivity implements SurfaceHolder.Callback {

    private SurfaceHolder previewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_camera);
        previewHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        // Registering this activity as the holder's callback is what lets surfaceCreated start a
        // preview for a camera that was opened before the surface existed.
        previewHolder.addCallback(this);
        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback is passed (null), and the picture is written to
                // ContractHelper.picturePath.
                ContractHelper.takePicture(null, ContractHelper.picturePath);
            }
        });
        findViewById(R.id.camera_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on every resume because onPause releases it. Without permission
        // nothing opens here, and only a granted result in onRequestPermissionsResult opens it
        // later.
        if (ContractHelper.checkPermission(AppState.PermissionType.camera, this)) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This release pairs with the open in onResume, so the camera is held only while the
        // screen is in front.
        ContractHelper.releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera's own request code counts. grantResults can be empty when the request is
        // interrupted, hence the length check before reading index 0.
        if (requestCode == AppState.permissionRequestCodes[AppState.PermissionType.camera.ordinal()]
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    private void openCamera() {
        // The camera with id 0 is requested. A null result shows a toast and leaves the preview
        // empty.
        Camera camera = ContractHelper.openCamera(0);
        if (camera == null) {
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        startPreview(camera);
    }

    private void startPreview(Camera camera) {
        // A surface that is not created yet, or is already destroyed, cannot take a preview
        // display.
        if (previewHolder.getSurface() == null || !previewHolder.getSurface().isValid()) {
            // surfaceCreated starts it.
            return;
        }
        try {
            // The display must be set before startPreview. An IOException here gives the same
            // toast as a missing camera.
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
        } catch (IOException e) {
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This covers the case where onResume opened the camera before the surface existed. If no
        // camera is open yet, openCamera starts the preview itself later.
        Camera camera = ContractHelper.getCamera();
        if (camera != null) {
            startPreview(camera);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops with the surface, but the camera stays open until onPause.
        Camera camera = ContractHelper.getCamera();
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
