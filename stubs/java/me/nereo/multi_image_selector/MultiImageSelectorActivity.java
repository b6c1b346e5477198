/*
 * Stands in for MultiImageSelectorActivity (me.nereo.multi_image_selector), the picture picker the
 * set-up pages choose an avatar with. Only what the app calls is here.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A plain picker: a list of the pictures on the device (newest first), led by "Take a picture" when
 * EXTRA_SHOW_CAMERA is true. Choosing one finishes with RESULT_OK and its path as the one element
 * of the EXTRA_RESULT list. Only MODE_SINGLE (one picture) is offered, so EXTRA_SELECT_MODE and
 * EXTRA_SELECT_COUNT change nothing.
 */
public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_SELECT_COUNT = "selectCount";
    public static final String EXTRA_SELECT_MODE = "selectMode";
    public static final String EXTRA_SHOW_CAMERA = "showCamera";
    public static final String EXTRA_RESULT = "result";
    public static final int MODE_SINGLE = 0;

    private static final int REQUEST_CAMERA = 100;

    private final ArrayList<String> paths = new ArrayList<>();
    private boolean showCamera;
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose a picture");
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        ArrayList<String> rows = new ArrayList<>();
        if (showCamera) rows.add("Take a picture");
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        rows.addAll(paths);
        // Pictures are shown here as a plain list of their file paths, where the library shows a
        // grid of thumbnails that can be narrowed to one folder.
        ListView list = new ListView(this);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) takePicture();
                else finishWith(paths.get(showCamera ? position - 1 : position));
            }
        });
        setContentView(list);
    }

    private void takePicture() {
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        if (cameraUri == null) return;
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri), REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || cameraUri == null) return;
        if (resultCode != RESULT_OK) {
            getContentResolver().delete(cameraUri, null, null);
            return;
        }
        Cursor cursor = getContentResolver().query(cameraUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) finishWith(cursor.getString(0));
            cursor.close();
        }
    }

    private void finishWith(String path) {
        ArrayList<String> result = new ArrayList<>();
        result.add(path);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        finish();
    }
}
