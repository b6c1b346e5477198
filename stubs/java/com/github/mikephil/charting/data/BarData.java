/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bar data sets over x labels; the sets' bars for one label stand side by side. */
public class BarData extends ChartData<IBarDataSet> {
    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
