/*
 * Shows the service mail address and opens a chooser to write to it with the subject already
 * filled in.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

/**
 * Customer service: its mail address (String_Custom_Service_Mail) and a button that writes to it
 * with the service's subject in the user's mail app.
 */
public class CustomerServiceActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);
        setTitle(getString(R.string.me_customer_service));

        // final so the click listener can use it when building the mailto URI.
        final String mail = getString(R.string.String_Custom_Service_Mail);
        ((TextView) findViewById(R.id.tv_customer_service_mail)).setText(mail);
        findViewById(R.id.btn_customer_service_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI offers only apps that handle mail, and puts the
                // address in the recipient field.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.String_Custom_Service_Mail_Subject));
                // Always shows the chooser with its own title instead of going straight to a
                // remembered default app.
                startActivity(Intent.createChooser(intent, getString(R.string.me_customer_service_send)));
            }
        });
    }
}
