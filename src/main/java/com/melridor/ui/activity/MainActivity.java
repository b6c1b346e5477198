package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.melridor.bluetooth.callback.ConnectCallback;
import com.melridor.contract.AppState;
import com.melridor.fit.ncsist.R;
import com.melridor.sync.auth.AuthRetryHelper;
import com.melridor.ui.fragment.DeviceFragment;
import com.melridor.ui.fragment.HealthFragment;
import com.melridor.ui.fragment.MeFragment;
import com.melridor.ui.fragment.RankingMainFragment;

/**
 * The launcher: a tab bar for Health, Devices, Ranking and Me. The tab fragments are added once
 * and then shown and hidden, so that each gets onHiddenChanged when its tab comes back.
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG_HEALTH = "TAG_HealthFragment";
    private static final String TAG_DEVICE = "TAG_DeviceFragment";
    private static final String TAG_RANKING = "TAG_RankingMainFragment";
    private static final String TAG_ME = "TAG_MeFragment";

    /** The Me tab of the tab bar; HealthFragment checks it to jump to the settings. */
    public CompoundButton settingsButton;
    public DeviceFragment deviceFragment;
    private HealthFragment healthFragment;
    private RankingMainFragment rankingMainFragment;
    private MeFragment meFragment;

    /** Taps on a health page go to the health tab, which fades its share/mood overlay. */
    public View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            healthFragment.onClick(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nobody is signed in yet (or any more): the sign-in screen comes first.
        if (getSharedPreferences("CurrentAccount", 0).getString("gid", "").isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        settingsButton = (CompoundButton) findViewById(R.id.tab_me);

        FragmentManager fm = getSupportFragmentManager();
        healthFragment = (HealthFragment) fm.findFragmentByTag(TAG_HEALTH);
        deviceFragment = (DeviceFragment) fm.findFragmentByTag(TAG_DEVICE);
        rankingMainFragment = (RankingMainFragment) fm.findFragmentByTag(TAG_RANKING);
        meFragment = (MeFragment) fm.findFragmentByTag(TAG_ME);
        if (healthFragment == null) {
            healthFragment = new HealthFragment();
            deviceFragment = new DeviceFragment();
            rankingMainFragment = new RankingMainFragment();
            meFragment = new MeFragment();
            fm.beginTransaction()
                    .add(R.id.main_content, healthFragment, TAG_HEALTH)
                    .add(R.id.main_content, deviceFragment, TAG_DEVICE)
                    .add(R.id.main_content, rankingMainFragment, TAG_RANKING)
                    .add(R.id.main_content, meFragment, TAG_ME)
                    .hide(deviceFragment)
                    .hide(rankingMainFragment)
                    .hide(meFragment)
                    .commit();
        }

        RadioGroup tabs = (RadioGroup) findViewById(R.id.main_tabs);
        tabs.setOnCheckedChangeListener(this);

        // The saved session is signed in again, as the sign-in screen does; only then is the
        // account validated (the Me tab's notice goes). On failure the notice stays. A session
        // already validated in this process (just signed in) is not signed in twice.
        if (AppState.isAccountValidated) {
            return;
        }
        AuthRetryHelper helper = new AuthRetryHelper();
        ConnectCallback.ConnectResultListener validated = new ConnectCallback.ConnectResultListener() {
            @Override
            public void onResult(boolean success) {
                AppState.isAccountValidated = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        meFragment.refreshUserInfo();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
            }
        };
        if (helper.isAccountLogin(this))
            helper.loginWithAccount(this, helper.getAccount(this), helper.getPassword(this), validated);
        else
            helper.loginWithToken(this, helper.getToken(this), validated);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Fragment shown = healthFragment;
        if (checkedId == R.id.tab_device) {
            shown = deviceFragment;
        } else if (checkedId == R.id.tab_ranking) {
            shown = rankingMainFragment;
        } else if (checkedId == R.id.tab_me) {
            shown = meFragment;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : new Fragment[]{healthFragment, deviceFragment, rankingMainFragment, meFragment}) {
            if (fragment == shown) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }
}
