/*
 * Decodes one fixed file into the image view and, on Send, offers that same file to other apps
 * through an ACTION_SEND chooser. The "Date" extra is used both as the caption and as the share
 * subject.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

import java.io.File;

/**
 * Shows the screenshot of the day that HealthFragment saved as &lt;externalCache&gt;/share.png, under
 * the date it displayed (extra "Date"), and offers the image to other apps.
 */
public class ShareActivity extends Activity {

    private File shareImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ((TextView) findViewById(R.id.share_date)).setText(getIntent().getStringExtra("Date"));
        // The name must match the file the screenshot was written to. If the file is missing,
        // decodeFile returns null and the image view stays empty.
        shareImage = new File(getExternalCacheDir(), "share.png");
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(BitmapFactory.decodeFile(shareImage.getPath()));

        findViewById(R.id.share_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.share_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // The date extra doubles as the subject line.
        intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("Date"));
        // As PhotoFragment does: a content URI from the app's file provider from Android 7 on.
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match the file provider declared for the app. getUriForFile
            // throws if the file lies outside the provider's configured paths.
            uri = FileProvider.getUriForFile(this, "com.melridor.fit.ncsist.fileProvider", shareImage);
            // Without this flag the receiving app cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(shareImage);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.health_share_via)));
    }
}
