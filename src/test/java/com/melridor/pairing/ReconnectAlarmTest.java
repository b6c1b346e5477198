/*
 * Checks that a paired Care Xe band whose link dropped is connected again, once by calling
 * ReconnectMechanism.startReconnect directly and once by firing the repeating alarm that
 * AlarmScheduler sets. setUp connects the band, disconnects it, moves its last connect time six
 * minutes back and sets the mechanism's static lastReconnectTime to a minute ago. Both tests then
 * go through assertReconnectedAfterScanWindow, which counts the band's connect attempts across the
 * scan window. CareXeDevice.info is static, so tearDown closes its connection before the next
 * test.
 */
package com.melridor.pairing;

import static com.melridor.bluetooth.ble.BleDeviceStandIn.idle;
import static com.melridor.pairing.Pairing.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.melridor.bluetooth.ble.BleDeviceStandIn;
import com.melridor.bluetooth.ble.connection.ReconnectMechanism;
import com.melridor.bluetooth.ble.connection.profile.CareXeDevice;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.bluetooth.controller.ConnectionTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

/**
 * N17 (reconnect the devices that dropped) and N18 (the periodic alarm that runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectAlarmTest {
    private static final byte[] ADVERTISEMENT = {2, 1, 6};
    private static final byte[] LOGIN = {1, 1, 0x10, 0x27, 0, 0, 1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    private BleDeviceStandIn band;

    /** A paired Care Xe band, seen advertising, whose link dropped six minutes ago. */
    @Before
    public void setUp() throws Exception {
        band = BleDeviceStandIn.careBand("C0:11:22:33:44:77", "25");
        band.attach(app, CareXeDevice.info, LOGIN);
        // This connect is the band's first connect count, so the tests expect 1 before the
        // reconnect and 2 after it.
        CareXeDevice.info.connect(true, true);
        idle();
        band.advertise(ADVERTISEMENT);
        idle();
        // This checks a precondition: the band must really connect before it can drop, or the
        // reconnect tests would prove nothing.
        assertTrue(CareXeDevice.info.isConnected());
        CareXeDevice.info.disconnect();
        idle();
        // The time is 6 * 60 * 1000 = 360000 ms before now.
        CareXeDevice.info.lastConnectTime = System.currentTimeMillis() - 6 * 60 * 1000;
        // The last reconnect cycle (of an earlier test in this process) was a minute ago.
        Field last = ReconnectMechanism.class.getDeclaredField("lastReconnectTime");
        // The field is private and static, so it is opened by reflection and set with a null
        // receiver; its value lasts across tests in the same process, so each setUp resets it.
        last.setAccessible(true);
        last.set(null, System.currentTimeMillis() - 60 * 1000);
    }

    @After
    public void tearDown() {
        CareXeDevice.info.closeConnection();
    }

    /** After the 2 s scan window the band is connected again (through its own scan). */
    private void assertReconnectedAfterScanWindow() {
        // At 1900 ms the 2000 ms window is still open, so the count is still the single connect
        // from setUp.
        idleFor(1900);
        assertEquals(1, band.connectCount());
        // The last 100 ms close the window; the reconnect completes only when the band advertises
        // again, which raises the count to 2.
        idleFor(100);
        band.advertise(ADVERTISEMENT);
        idle();
        assertEquals(2, band.connectCount());
        assertTrue(CareXeDevice.info.isConnected());
    }

    // N17
    @Test
    public void staleBandIsReconnectedAfterTwoSecondScan() {
        ReconnectMechanism.startReconnect(app, null);
        assertReconnectedAfterScanWindow();
    }

    // N18
    @Test
    public void alarmRunsConnectionTaskEveryThreeMinutesUntilStopped() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmScheduler.setAppContext(app);
        // Stopping first clears any alarm left by an earlier test, so the empty check and the
        // later peek see only this test's alarm.
        AlarmScheduler.stopAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long now = System.currentTimeMillis();
        AlarmScheduler.startAlarm();
        assertTrue(AlarmScheduler.isAlarmActive());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 180000 ms is the three-minute repeat interval.
        assertEquals(180000L, alarm.getIntervalMs());
        // The first trigger must fall about 20000 ms after now, within a 1000 ms tolerance for the
        // time between reading the clock and scheduling.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 20000L) < 1000);
        assertEquals(ConnectionTask.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing the alarm delivers its intent to ConnectionTask, and idle lets that task run
        // before the scan window is timed.
        alarms.fireAlarm(alarm);
        idle();
        assertReconnectedAfterScanWindow();

        AlarmScheduler.stopAlarm();
        assertFalse(AlarmScheduler.isAlarmActive());
        // After the stop, any alarm still scheduled must target ReconnectMechanism and not
        // ConnectionTask.
        for (ShadowAlarmManager.ScheduledAlarm left : alarms.getScheduledAlarms()) {
            // only ReconnectMechanism's one-shot fallback of the cycle just run is left
            assertEquals(ReconnectMechanism.class.getName(),
                    shadowOf(left.operation).getSavedIntent().getComponent().getClassName());
        }
    }
}
