/*
 * Holds one day's sleep through plain getters and setters: a date (the construction time until it
 * is set), the list of sleep segments and two millisecond totals. Callers set the totals; nothing
 * here works them out from the segments.
 */
package com.melridor.data.model;

import com.melridor.customizeclass.model.SleepRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * One day of sleep: its segments and the deep and light totals in milliseconds.
 */
public class DailySleepRecord {

    protected Date date = new Date();
    protected ArrayList<SleepRecord> sleepRecords = new ArrayList<>();
    protected long deepSleep;
    protected long lightSleep;

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getTimestamp() {
        return date;
    }

    public long getTimeMillis() {
        // After setDate(null) this throws NullPointerException.
        return date.getTime();
    }

    public ArrayList<SleepRecord> getSleepRecords() {
        return sleepRecords;
    }

    public void setSleepRecords(ArrayList<SleepRecord> sleepRecords) {
        // The given list is kept, not copied, so later changes to it show here.
        this.sleepRecords = sleepRecords;
    }

    public long getDeepSleep() {
        return deepSleep;
    }

    public void setDeepSleep(long deepSleep) {
        this.deepSleep = deepSleep;
    }

    public long getLightSleep() {
        return lightSleep;
    }

    public void setLightSleep(long lightSleep) {
        this.lightSleep = lightSleep;
    }
}
