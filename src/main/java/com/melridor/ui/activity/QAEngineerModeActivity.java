/*
 * Engineering screen with four on/off flags, each stored as a boolean in the private "QAENG"
 * SharedPreferences file and shown as a text label. onCreate passes each stored value (false when
 * absent) to its setter, which writes the value back and paints the label. Each click handler
 * vibrates for 100 ms, reads the current flag, and passes its negation to the matching setter.
 * That setter saves the flag with apply() and refreshes the label.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

public class QAEngineerModeActivity extends BaseTitleActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_engineer_mode_activity);
        setTitle("工程模式設定");

        // The setters look up their labels in the layout, so these calls must come after
        // setContentView.
        setStepTargetEnabled(getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("enableInputStepTarget", false));

        setMarkActivityEnabled(getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("disableMarkActivity", false));

        setMessageBatteryEnabled(getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("enableMessageBattery", false));

        setForceUpdateEnabled(getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("enableForceUpdate", false));
    }


    public void onENGStepTargetClicled(View view) {

        Vibrator vibrator= (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        // apply() updates the in-memory preferences at once, so quick repeated taps read the value
        // just written and keep toggling.
        setStepTargetEnabled(!getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("enableInputStepTarget", false));
    }

    /**
     * Persists the flag, then sets the label to a fixed prefix plus one of two fixed suffixes
     * chosen by enabled.
     */
    private void setStepTargetEnabled(boolean enabled)
    {
        getSharedPreferences("QAENG", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enableInputStepTarget", enabled)
                .apply();

        TextView label = (TextView)this.findViewById(R.id.tv_engineermode_setStepTarget);
        label.setText("手動輸入步數目標："+(enabled?"開":"關"));
    }

    public void onENGMarkActivityClicled(View view) {

        Vibrator vibrator= (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        setMarkActivityEnabled(!getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("disableMarkActivity", false));
    }

    /**
     * The value is stored under the disableMarkActivity key; onCreate and the click handler read
     * that same key, so the three stay in step.
     */
    private void setMarkActivityEnabled(boolean enabled)
    {
        getSharedPreferences("QAENG",Context.MODE_PRIVATE)
                .edit()
                .putBoolean("disableMarkActivity", enabled)
                .apply();

        TextView label = (TextView)this.findViewById(R.id.tv_engineermode_setMarkActivity);
        label.setText("同步不刪除活動："+(enabled?"開":"關"));
    }

    public void onENGMarkMessageBatteryClicled(View view) {

        Vibrator vibrator= (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        setMessageBatteryEnabled(!getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("enableMessageBattery", false));
    }

    private void setMessageBatteryEnabled(boolean enabled)
    {
        getSharedPreferences("QAENG",Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enableMessageBattery", enabled)
                .apply();

        TextView label = (TextView)this.findViewById(R.id.tv_engineermode_messageBattery);
        label.setText("裝置設定降低音量顯示電池顯示資訊："+(enabled?"開":"關"));
    }

    public void onENGForceUpdateClicked(View view) {

        Vibrator vibrator= (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        setForceUpdateEnabled(!getSharedPreferences("QAENG",Context.MODE_PRIVATE).getBoolean("enableForceUpdate", false));
    }

    /**
     * Follows the same save-then-relabel steps as the other setters, under the enableForceUpdate
     * key.
     */
    private void setForceUpdateEnabled(boolean enabled)
    {
        getSharedPreferences("QAENG",Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enableForceUpdate", enabled)
                .apply();

        TextView label = (TextView)this.findViewById(R.id.tv_engineermode_forceUpdate);
        label.setText("裝置列表強制顯示更新："+(enabled?"開":"關"));
    }
}
