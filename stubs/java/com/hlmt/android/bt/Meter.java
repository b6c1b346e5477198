/*
 * Stand-in for the blood-pressure meter that the hlmt library (com.hlmt.*) reaches over Bluetooth.
 * No meter can be had here, so the library's scanner, connection and commands talk to this one: a
 * test (or a demo) puts it in range, says whether it answers, and reads what was set on it.
 */
package com.hlmt.android.bt;

import com.hlmt.model.data.RecordSet;

public final class Meter {
    /** The meter in range, or null when none is. */
    public static BTInfo inRange = null;
    /** False: the meter stays silent and every command times out. */
    public static boolean answering = true;
    /** The clock the meter was last set to (ms), 0 = never. */
    public static long clock = 0;
    /** The user the meter was last switched to, -1 = none. */
    public static int currentUser = -1;
    /** The readings the meter holds. */
    public static RecordSet records = new RecordSet();

    private Meter() {
    }

    /** Back to no meter in range, answering, nothing set. */
    public static void reset() {
        inRange = null;
        answering = true;
        clock = 0;
        currentUser = -1;
        records = new RecordSet();
    }
}
