/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** The x labels and the data sets of a chart, with the range of their values. */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets;
    private float yMin, yMax;
    private int entryCount;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
        calcMinMax();
    }

    /** Finds the lowest and highest values again, after the entries changed. */
    public void calcMinMax() {
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        entryCount = 0;
        for (T set : dataSets) {
            for (Entry entry : set.getYVals()) {
                yMin = Math.min(yMin, entry.getVal());
                yMax = Math.max(yMax, entry.getVal());
                entryCount++;
            }
        }
        if (entryCount == 0) {
            yMin = 0;
            yMax = 0;
        }
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public int getEntryCount() {
        return entryCount;
    }
}
