/*
 * Robolectric tests of MainActivity's start and its tab switching. Before each test a signed-in
 * account and a saved profile are written, the activity is built, and the main looper is idled so
 * posted work runs. A tab is found by its fragment tag, and its hidden flag shows which tab is on
 * screen.
 */
package com.melridor.app;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melridor.account.DeviceInfo2;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.AppState;
import com.melridor.contract.ContractHelper;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.ErrorMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (A8), the main screen's tabs (A1, A2) and the health rebuild on showing its tab (A5). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void signedIn() {
        // The account is written before the activity is built, so it is already there when the
        // activity starts; commit writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", 0).edit()
                .putString("gid", "1234").putString("AuthToken", "t").commit();
        DeviceInfo2 profile = new DeviceInfo2();
        profile.setNickname("Ann");
        ContractHelper.getInstance(RuntimeEnvironment.getApplication()).saveDeviceInfo2(profile);
        // setup() takes the activity through create, start and resume, so the tab fragments exist
        // before any test looks them up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null when no fragment has that tag; the tests call methods on the result directly, so
     * a wrong tag fails with a NullPointerException.
     */
    private Fragment tab(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void startWiresTheSchedulerAndItsAlarm() {
        assertNotNull(AlarmScheduler.getAppContext());
        assertTrue(AlarmScheduler.isAlarmActive());
    }

    @Test
    public void launcherOpensOnTheHealthTabWithTodaysDate() {
        assertFalse(tab("TAG_HealthFragment").isHidden());
        assertTrue(tab("TAG_MeFragment").isHidden());
        assertTrue(tab("TAG_RankingMainFragment").isHidden());
        TextView time = (TextView) tab("TAG_HealthFragment").getView().findViewById(R.id.txt_time);
        assertEquals(ErrorMessages.formatDate(new Date()), time.getText().toString());
    }

    @Test
    public void gearOnTheHealthTabShowsMe() {
        // The tab switch posts work, so the looper is idled before the checked and hidden states
        // are read.
        tab("TAG_HealthFragment").getView().findViewById(R.id.set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.settingsButton.isChecked());
        assertFalse(tab("TAG_MeFragment").isHidden());
        assertTrue(tab("TAG_HealthFragment").isHidden());
    }

    @Test
    public void showingTheHealthTabAgainRebuildsItsPagesOnceWhenAsked() {
        ViewPager pager = (ViewPager) tab("TAG_HealthFragment").getView().findViewById(R.id.viewPager);
        // Page 2 is set before leaving the tab, so the last assertion shows that the rebuild keeps
        // the pager's position.
        pager.setCurrentItem(2);
        main.settingsButton.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is raised only after switching away, so only showing the health tab again can
        // clear it; seeing it false afterwards shows the rebuild ran.
        AppState.refreshPending = true;
        ((android.widget.CompoundButton) main.findViewById(R.id.tab_health)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.refreshPending);
        assertEquals(2, pager.getCurrentItem());
    }
}
