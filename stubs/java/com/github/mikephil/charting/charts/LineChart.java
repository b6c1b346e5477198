/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Lines: each data set's values joined in x order, a dot at each value, and a vertical line through
 * the selected value.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(set.getColor(0));
            Entry previous = null;
            for (Entry entry : set.getYVals()) {
                if (previous != null) {
                    canvas.drawLine(xCenter(previous.getXIndex()), yPixel(previous.getVal()), xCenter(entry.getXIndex()), yPixel(entry.getVal()), paint);
                }
                previous = entry;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (Entry entry : set.getYVals()) {
                canvas.drawCircle(xCenter(entry.getXIndex()), yPixel(entry.getVal()), 4 * density, paint);
                if (set.isDrawValuesEnabled() && drawValues()) {
                    textPaint.setColor(set.getValueTextColor());
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(formatValue(entry.getVal()), xCenter(entry.getXIndex()), yPixel(entry.getVal()) - 6 * density, textPaint);
                }
            }
        }
        if (highlight != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(0xFFFFBB73);
            float x = xCenter(highlight.getXIndex());
            canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        }
    }

    @Override
    protected Highlight highlightAt(float x, float y) {
        if (!plot.contains(x, y)) return null;
        int xIndex = (int) ((x - plot.left) / slotWidth());
        // Of the data sets with a value at that label, the one whose value is drawn nearest the tap.
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            Entry entry = mData.getDataSetByIndex(s).getEntryForXIndex(xIndex);
            if (entry != null && Math.abs(yPixel(entry.getVal()) - y) < bestDistance) {
                bestDistance = Math.abs(yPixel(entry.getVal()) - y);
                best = s;
            }
        }
        return best < 0 ? null : new Highlight(xIndex, best);
    }
}
