/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here; see charts/BarLineChartBase.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A part of a chart that can be switched off and has a text colour. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
