package com.melridor.ui.activity;

import android.os.Bundle;

import com.melridor.fit.ncsist.R;

/**
 * About: what the app does and its copyright (layout activity_copy_right).
 */
public class CopyRightActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_right);
        setTitle(getString(R.string.me_about));
    }
}
