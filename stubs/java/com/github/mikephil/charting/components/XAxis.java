/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.components;

/** The axis of the x labels. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int spaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** At least this many label places are left out between two labels that are written. */
    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
