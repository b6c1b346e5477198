/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Bars: each x label has a slot, shared side by side by the data sets' bars for that label. The
 * selected bar is drawn lighter.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether a grey bar fills the full height behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Whether values are written above their bars (else inside their tops). */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    private RectF barRect(int dataSetIndex, BarEntry entry) {
        int sets = mData.getDataSetCount();
        IBarDataSet set = mData.getDataSetByIndex(dataSetIndex);
        float setWidth = slotWidth() / sets;
        // Each slot is split evenly among the data sets with no gap between slots, unlike the
        // library's grouped bars, which also leave BarData's group space between label groups.
        float left = plot.left + entry.getXIndex() * slotWidth() + dataSetIndex * setWidth;
        float space = setWidth * set.getBarSpace() / 2;
        float top = yPixel(entry.getVal());
        float base = yPixelOfZeroOrMin();
        return new RectF(left + space, Math.max(plot.top, Math.min(top, base)), left + setWidth - space, Math.min(plot.bottom, Math.max(top, base)));
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getYVals().size(); i++) {
                BarEntry entry = set.getYVals().get(i);
                RectF bar = barRect(s, entry);
                if (drawBarShadow) {
                    paint.setColor(0xFFD7D7D7);
                    canvas.drawRect(bar.left, plot.top, bar.right, plot.bottom, paint);
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (highlight != null && highlight.getDataSetIndex() == s && highlight.getXIndex() == entry.getXIndex()) {
                    // The selected bar gets a white overlay of alpha 120 and so turns lighter; the
                    // library's bar data sets default to a black highlight of that alpha, which
                    // darkens it.
                    paint.setColor(0x78FFFFFF);
                    canvas.drawRect(bar, paint);
                }
                if (set.isDrawValuesEnabled() && drawValues()) {
                    textPaint.setColor(set.getValueTextColor());
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    float y = drawValueAboveBar ? bar.top - 4 * density : bar.top + textPaint.getTextSize() + 2 * density;
                    canvas.drawText(formatValue(entry.getVal()), bar.centerX(), y, textPaint);
                }
            }
        }
    }

    @Override
    protected Highlight highlightAt(float x, float y) {
        if (!plot.contains(x, y)) return null;
        int xIndex = (int) ((x - plot.left) / slotWidth());
        int dataSetIndex = (int) ((x - plot.left - xIndex * slotWidth()) / (slotWidth() / mData.getDataSetCount()));
        dataSetIndex = Math.min(dataSetIndex, mData.getDataSetCount() - 1);
        if (mData.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex) == null) return null;
        return new Highlight(xIndex, dataSetIndex);
    }
}
