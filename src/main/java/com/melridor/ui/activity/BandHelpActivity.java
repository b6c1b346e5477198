package com.melridor.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

/**
 * How to use the band named by the "DeviceName" extra (CARE or CARE X).
 */
public class BandHelpActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_help);
        setTitle(getString(R.string.String_Device_Action_Help_Devices));

        String deviceName = getIntent().getStringExtra("DeviceName");
        ((TextView) findViewById(R.id.band_help_text)).setText(
                "MelriDor_CAREX".equals(deviceName) ? R.string.band_help_carex : R.string.band_help_care);
    }
}
