/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.components;

/** An axis: its labels, the grid lines at them and the axis line (width in dp, 0 = none). */
public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private float axisLineWidth = 1F;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }
}
