/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private float barSpace = 0.15F;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** The percentage (0..100) of each bar's slot that stays empty. */
    public void setBarSpacePercent(float percent) {
        barSpace = percent / 100F;
    }

    @Override
    public float getBarSpace() {
        return barSpace;
    }
}
