package com.melridor.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

/**
 * Base of the screens with a title bar: the bar (layout activity_title) holds a back control that
 * finishes the screen, the title text, and room on the right for controls (addViewRight). As in
 * OtherIntoActivity, the bar is the window's custom title, so subclasses just call setContentView
 * and then setTitle.
 */
public class BaseTitleActivity extends FragmentActivity {

    private CharSequence titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.TitleTheme);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        installTitleBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        installTitleBar();
    }

    private void installTitleBar() {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Until setTitle is called, the bar shows the activity's label.
        setTitle(titleText != null ? titleText : getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleText = title;
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) titleView.setText(title);
    }

    /** Adds view at the right end of the title bar. */
    public void addViewRight(View view) {
        LinearLayout right = (LinearLayout) findViewById(R.id.title_right);
        right.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
