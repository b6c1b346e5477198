/*
 * Step of SetUserDataActivity that collects a nickname and an avatar. A watcher enables next only
 * while the nickname is non-empty, and next stores the nickname and advances. Tapping the photo,
 * after a storage permission check, opens a single-image picker (request 2). The picked file goes
 * to a crop activity (request 3) whose output path is kept in imagePath, and the final path is
 * handed to activity.setImagePath. onResume shows the activity's selected image, or else its
 * existing photo URL.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.SetUserDataActivity;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PhotoFragment extends Fragment {

    private SetUserDataActivity activity;
    /**
     * Target file for the crop output; set just before the crop is started and read when request 3
     * returns.
     */
    private String imagePath;
    private ImageView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        activity = (SetUserDataActivity) getActivity();

        photoView = (ImageView) view.findViewById(R.id.chose_photo);
        final EditText nicknameEdit = (EditText) view.findViewById(R.id.nickname);
        final Button nextButton = (Button) view.findViewById(R.id.next);

        // The setText at the end of onActivityCreated also runs this watcher, so a stored nickname
        // enables the button straight away.
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    nextButton.setEnabled(false);
                    nextButton.setBackgroundResource(R.drawable.regsiter_btn);
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.ic_login_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.userProfile.setNickname(nicknameEdit.getText().toString());
                activity.goToNextPage(true);
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when checkPermission returns true; otherwise the tap ends
                // here.
                if (ContractHelper.checkPermission(AppState.PermissionType.storage, PhotoFragment.this)) {
                    Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
                    // Single-select mode; onActivityResult uses only the first path returned.
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
                    startActivityForResult(intent, 2);
                }
            }
        });

        nicknameEdit.setText(activity.userProfile.getNickname());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> images = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                // An empty or missing selection ends the flow without cropping.
                if (images == null || images.size() == 0) return;

                Intent intent = new Intent("com.android.camera.action.CROP");
                // From API 24, file URIs cannot be shared with other apps, so a FileProvider
                // content URI with read and write grants is used; the authority must match a
                // provider declared for this app.
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.melridor.fit.ncsist.fileProvider", new File(images.get(0))), "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(images.get(0))), "image/*");
                }
                // Asks for a square crop scaled to 128 by 128, written to EXTRA_OUTPUT instead of
                // returned as a bitmap.
                intent.putExtra("crop", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 128);
                intent.putExtra("outputY", 128);
                intent.putExtra("return-data", false);
                // The millisecond timestamp gives each crop its own file in the external storage
                // root.
                imagePath = Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg";
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///" + imagePath));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                try {
                    startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e) {
                    // No app crops images: the picked one is kept as it is, and onResume shows it.
                    activity.setImagePath(images.get(0));
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The picker reports a failed camera capture through this extra; the camera
                // permission is then requested.
                if (data != null && data.getBooleanExtra("show_camera_result_fail", false)) {
                    ContractHelper.checkPermission(AppState.PermissionType.camera, PhotoFragment.this);
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // The radius is half the view's width, so a square view shows a circle; the width
                // is known because the view is already laid out.
                ImageOptions options = new ImageOptions.Builder().setRadius(photoView.getWidth() / 2)
                        .setCrop(true)
                        .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                        .build();
                x.image().bind(photoView, imagePath, options);
                x.image().clearCacheFiles();
                x.image().clearMemCache();

                // Hands the path to the activity, which onResume prefers on later resumes.
                activity.setImagePath(imagePath);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected local image wins over the existing photo URL; if neither is set, the view
        // keeps what the layout gives it.
        if (activity.getSelectedImagePath() != null) {
            x.image().bind(photoView, activity.getSelectedImagePath());
            x.image().clearCacheFiles();
            x.image().clearMemCache();
        } else if (activity.getPhotoUrl() != null) {
            x.image().bind(photoView, activity.getPhotoUrl());
            x.image().clearCacheFiles();
            x.image().clearMemCache();
        }
    }
}
