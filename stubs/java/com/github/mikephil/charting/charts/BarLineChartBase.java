/*
 * Stands in for MPAndroidChart (com.github.mikephil.charting, the 2.2-era API), which the app draws
 * its step and weight charts with. Only what the app calls is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart with x labels along the bottom and value axes on the left and right. It draws all x
 * labels' slots at once (no zooming or panning), the value labels and grid lines, the data (by the
 * subclass), the description, the legend and the selected value. A tap selects the value under it
 * and tells the OnChartValueSelectedListener.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    protected Highlight highlight;
    protected int maxVisibleValueCount = 100;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The area the data is drawn in. */
    protected final RectF plot = new RectF();

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.#");
    private String description = "Description";
    private OnChartValueSelectedListener selectionListener;
    private boolean drawGridBackground = true;
    private boolean pinchZoom, scaleXEnabled = true, scaleYEnabled = true;
    private float yMin, yMax;
    private float downX, downY;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Draws the data's values (and the selected one) inside plot. */
    protected abstract void drawData(Canvas canvas);

    /** The value under a tap at (x, y), or null. */
    protected abstract Highlight highlightAt(float x, float y);

    public void setData(T data) {
        mData = data;
        highlight = null;
        notifyDataSetChanged();
    }

    /** Reads the data again after its entries changed, and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null) mData.calcMinMax();
        invalidate();
    }

    /** Text written at the lower right ("" = none). */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * Selects the value of data set dataSetIndex at x label xIndex and tells the listener; an
     * index with no value clears the selection.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        Entry entry = null;
        if (mData != null && dataSetIndex >= 0 && dataSetIndex < mData.getDataSetCount()
                && xIndex >= 0 && xIndex < mData.getXValCount()) {
            entry = mData.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
        }
        select(entry == null ? null : new Highlight(xIndex, dataSetIndex), entry);
    }

    private void select(Highlight h, Entry entry) {
        highlight = h;
        invalidate();
        if (selectionListener == null) return;
        if (h == null) selectionListener.onNothingSelected();
        else selectionListener.onValueSelected(entry, h.getDataSetIndex(), h);
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** With more values than this in the chart, no values are written on it. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** Whether the area behind the data is filled light grey. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    // This chart shows all values at once and never zooms or pans, so these switches are only kept.
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    /** Scrolls to x label xIndex; with every slot on screen there is nothing to move. */
    public void moveViewToX(float xIndex) {
        invalidate();
    }

    protected int xCount() {
        return mData == null ? 0 : mData.getXValCount();
    }

    protected float slotWidth() {
        return plot.width() / Math.max(1, xCount());
    }

    protected float xCenter(int xIndex) {
        return plot.left + (xIndex + 0.5F) * slotWidth();
    }

    protected float yPixel(float value) {
        return plot.bottom - (value - yMin) / (yMax - yMin) * plot.height();
    }

    protected float yPixelOfZeroOrMin() {
        return yPixel(Math.max(yMin, Math.min(yMax, 0F)));
    }

    protected boolean drawValues() {
        return mData.getEntryCount() <= maxVisibleValueCount;
    }

    protected String formatValue(float value) {
        return valueFormat.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || xCount() == 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2F, getHeight() / 2F, textPaint);
            return;
        }
        // The value range: set on the left axis, else from the data with 10% room on top.
        float min = Float.isNaN(axisLeft.getAxisMinValue()) ? mData.getYMin() : axisLeft.getAxisMinValue();
        float max = Float.isNaN(axisLeft.getAxisMaxValue()) ? mData.getYMax() + Math.abs(mData.getYMax() - min) * 0.1F : axisLeft.getAxisMaxValue();
        if (max <= min) max = min + 1;
        yMin = min;
        yMax = max;
        float[] yLabels = yLabelValues();

        float textHeight = textPaint.getTextSize();
        float pad = 8 * density;
        float labelWidth = 0;
        for (float v : yLabels) labelWidth = Math.max(labelWidth, textPaint.measureText(formatValue(v)));
        float legendHeight = legend.isEnabled() ? textHeight + pad : 0;
        plot.set(axisLeft.isEnabled() ? labelWidth + 2 * pad : pad,
                pad + textHeight / 2,
                getWidth() - (axisRight.isEnabled() ? labelWidth + 2 * pad : pad),
                getHeight() - textHeight - 2 * pad - legendHeight);
        if (plot.width() <= 0 || plot.height() <= 0) return;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, paint);
        }
        drawYAxis(canvas, axisLeft, yLabels, true);
        drawYAxis(canvas, axisRight, yLabels, false);
        drawXAxis(canvas);
        drawData(canvas);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(Color.BLACK);
        if (description != null && description.length() > 0) {
            canvas.drawText(description, getWidth() - pad, getHeight() - pad, textPaint);
        }
        if (legend.isEnabled()) drawLegend(canvas, getHeight() - pad);
    }

    private float[] yLabelValues() {
        YAxis axis = axisLeft;
        int count = Math.max(2, axis.getLabelCount());
        float step = (yMax - yMin) / (count - 1);
        if (!axis.isForceLabelsEnabled()) {
            // A round step (1, 2 or 5 times a power of ten) from the first round value.
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double unit = step / magnitude > 5 ? 10 : step / magnitude > 2 ? 5 : step / magnitude > 1 ? 2 : 1;
            step = (float) (unit * magnitude);
            float first = (float) (Math.ceil(yMin / step) * step);
            count = (int) Math.floor((yMax - first) / step) + 1;
            float[] values = new float[Math.max(0, count)];
            for (int i = 0; i < values.length; i++) values[i] = first + i * step;
            return values;
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = yMin + i * step;
        return values;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] labels, boolean left) {
        if (!axis.isEnabled()) return;
        paint.setStyle(Paint.Style.STROKE);
        for (float value : labels) {
            float y = yPixel(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(density / 2);
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            textPaint.setColor(axis.getTextColor());
            textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = left ? plot.left - 8 * density : plot.right + 8 * density;
            canvas.drawText(formatValue(value), x, y + textPaint.getTextSize() / 3, textPaint);
        }
        if (axis.getZeroLineWidth() > 0 && yMin < 0 && yMax > 0) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(axis.getZeroLineWidth() * density);
            canvas.drawLine(plot.left, yPixel(0), plot.right, yPixel(0), paint);
        }
        if (axis.getAxisLineWidth() > 0) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(axis.getAxisLineWidth() * density);
            float x = left ? plot.left : plot.right;
            canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        List<String> labels = mData.getXVals();
        float widest = 0;
        for (String label : labels) widest = Math.max(widest, textPaint.measureText(label));
        // Every modulus-th label is written, leaving at least spaceBetweenLabels places between
        // two, and more where they would overlap.
        int modulus = xAxis.getSpaceBetweenLabels() + 1;
        while (modulus * slotWidth() < widest + 4 * density) modulus++;
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < labels.size(); i += modulus) {
            float x = xCenter(i);
            canvas.drawText(labels.get(i), x, plot.bottom + 4 * density + textPaint.getTextSize(), textPaint);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(density / 2);
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            }
        }
        if (xAxis.getAxisLineWidth() > 0) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(xAxis.getAxisLineWidth() * density);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }
    }

    private void drawLegend(Canvas canvas, float baseline) {
        float x = plot.left;
        float box = textPaint.getTextSize();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(legend.getTextColor());
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            paint.setColor(set.getColor(0));
            canvas.drawRect(x, baseline - box, x + box, baseline, paint);
            x += box + 4 * density;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + 12 * density;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop && mData != null) {
                    Highlight h = highlightAt(event.getX(), event.getY());
                    select(h, h == null ? null : mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex()));
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
