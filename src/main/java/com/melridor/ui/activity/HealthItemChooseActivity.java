/*
 * Lets the user choose which of five health items are shown, with each choice stored as a boolean
 * in the "health_item_isShow" preferences. initView loads the flags, each defaulting to true,
 * counts how many are on and sets each row's check icon. onClick toggles a row but refuses to turn
 * off the last enabled item. The Finish view in the title bar writes all five flags back, returns
 * RESULT_OK and closes; leaving any other way saves nothing.
 */
package com.melridor.ui.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

public class HealthItemChooseActivity extends BaseTitleActivity implements View.OnClickListener {

    private boolean stepEnabled;
    private boolean sleepEnabled;
    private boolean hrSpo2BpEnabled;
    private boolean weightEnabled;
    private boolean runEnabled;
    /**
     * Number of flags that are true. It is kept in step with the flags on every toggle and is
     * never allowed to drop from 1 to 0.
     */
    private int enabledCount;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_item_chose);
        setTitle(getString(R.string.String_Health_Items));
        initView();
    }

    private void initView() {
        prefs = getSharedPreferences("health_item_isShow", MODE_PRIVATE);
        stepEnabled = prefs.getBoolean("step", true);
        sleepEnabled = prefs.getBoolean("sleep", true);
        hrSpo2BpEnabled = prefs.getBoolean("hr_spo2_bp", true);
        weightEnabled = prefs.getBoolean("weight", true);
        runEnabled = prefs.getBoolean("run", true);

        // With nothing stored yet, all five flags default to true and the count comes to 5.
        enabledCount = 0;
        enabledCount = stepEnabled ? enabledCount + 1 : enabledCount;
        enabledCount = sleepEnabled ? enabledCount + 1 : enabledCount;
        enabledCount = hrSpo2BpEnabled ? enabledCount + 1 : enabledCount;
        enabledCount = weightEnabled ? enabledCount + 1 : enabledCount;
        enabledCount = runEnabled ? enabledCount + 1 : enabledCount;

        RelativeLayout stepSel = (RelativeLayout) findViewById(R.id.set_step);
        stepSel.setOnClickListener(this);
        setCheckIcon(stepSel, stepEnabled);

        RelativeLayout sleepSel = (RelativeLayout) findViewById(R.id.set_sleep);
        sleepSel.setOnClickListener(this);
        setCheckIcon(sleepSel, sleepEnabled);

        RelativeLayout hrSpo2BpSel = (RelativeLayout) findViewById(R.id.set_hr_spo2_bp);
        hrSpo2BpSel.setOnClickListener(this);
        setCheckIcon(hrSpo2BpSel, hrSpo2BpEnabled);

        RelativeLayout weightSel = (RelativeLayout) findViewById(R.id.set_weight);
        weightSel.setOnClickListener(this);
        setCheckIcon(weightSel, weightEnabled);

        RelativeLayout runSel = (RelativeLayout) findViewById(R.id.set_run);
        runSel.setOnClickListener(this);
        setCheckIcon(runSel, runEnabled);

        // A plain text view added on the right of the title bar through addViewRight; tapping it
        // saves and closes.
        TextView finish = new TextView(this);
        finish.setText(getString(R.string.String_Finish));
        finish.setTextColor(Color.WHITE);
        finish.setTextSize(18);
        addViewRight(finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    private void saveAndFinish() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("step", stepEnabled);
        editor.putBoolean("sleep", sleepEnabled);
        editor.putBoolean("hr_spo2_bp", hrSpo2BpEnabled);
        editor.putBoolean("weight", weightEnabled);
        editor.putBoolean("run", runEnabled);
        // apply writes in the background, so finish below does not wait for the disk.
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Depends on the row's second child being the check ImageView; toggleItem uses the same
     * position.
     */
    private void setCheckIcon(RelativeLayout layout, boolean isChecked) {
        ImageView imageView = (ImageView) layout.getChildAt(1);
        imageView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // At least one item must stay enabled
        switch (v.getId()) {
            case R.id.set_step:
                // The click is ignored when this item is the only one still on. For example, with
                // only sleep on the count is 1, so tapping sleep does nothing, while tapping step
                // turns step on and raises the count to 2.
                if (!(enabledCount == 1 && stepEnabled)) {
                    stepEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = stepEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;
            case R.id.set_sleep:
                if (!(enabledCount == 1 && sleepEnabled)) {
                    sleepEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = sleepEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;
            case R.id.set_hr_spo2_bp:
                if (!(enabledCount == 1 && hrSpo2BpEnabled)) {
                    hrSpo2BpEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = hrSpo2BpEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;
            case R.id.set_weight:
                if (!(enabledCount == 1 && weightEnabled)) {
                    weightEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = weightEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;
            case R.id.set_run:
                if (!(enabledCount == 1 && runEnabled)) {
                    runEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = runEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;
        }
    }

    /**
     * Flips the check icon and returns the new state, so each flag is taken from its icon. Any
     * visibility other than GONE counts as checked.
     */
    private boolean toggleItem(RelativeLayout layout) {
        ImageView imageView = (ImageView) layout.getChildAt(1);
        if (imageView.getVisibility() != View.GONE) {
            imageView.setVisibility(View.GONE);
            return false;
        } else {
            imageView.setVisibility(View.VISIBLE);
            return true;
        }
    }
}
