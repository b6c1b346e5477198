/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What a chart reads from a data set. */
public interface IDataSet<T extends Entry> {
    List<T> getYVals();

    String getLabel();

    /** The colour of the entry at list position index (the colours repeat). */
    int getColor(int index);

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    /** The entry at x label index xIndex, or null. */
    T getEntryForXIndex(int xIndex);
}
