package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.fragment.ConnectDeviceFragment;
import com.melridor.ui.fragment.ConnectDeviceNextFragment;

/**
 * Adds the model given by the "deviceId" extra: step 1 (ConnectDeviceFragment) shows how to get
 * the device ready, Next puts step 2 (ConnectDeviceNextFragment, the pairing) on the back stack, so
 * step 2 can step back to step 1. When the feature pages that step 2 opens are done, the screen
 * closes with RESULT_OK.
 */
public class ConnectDeviceActivity extends FragmentActivity {

    public String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        deviceId = getIntent().getStringExtra("deviceId");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.connect_container, new ConnectDeviceFragment())
                    .commit();
        }
    }

    /** Step 2: the pairing. */
    public void showNextStep() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.connect_container, new ConnectDeviceNextFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
