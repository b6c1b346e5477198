package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * A wheel picker: the items stand in a column, the one between the two lines is selected. A drag
 * moves the column; a fling runs FlingTask, then SmoothScrollTask snaps to the nearest item and
 * SelectedNotifier reports it. Those helpers move totalScrollY and send the handler 1000 (redraw),
 * 2000 (fling over: snap) and 3000 (snap over: report).
 */
public class LoopView extends View {

    private static final int VISIBLE_ITEMS = 5;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    invalidate();
                    break;
                case 2000:
                    smoothScroll();
                    break;
                case 3000:
                    selectedItem = itemAt(0);
                    invalidate();
                    if (onItemSelectedListener != null) post(new SelectedNotifier(LoopView.this));
                    break;
            }
        }
    };

    /** Pixels the column has moved up since initPosition was centred. */
    int totalScrollY;
    boolean isLoop = true;
    int initPosition;
    float lineSpacingMultiplier = 2.0F;
    int itemHeight;
    List<String> items = new ArrayList<>();
    Timer mTimer;
    OnItemSelectedListener onItemSelectedListener;

    private int selectedItem;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private int lineWidth;
    private final GestureDetector gestureDetector;
    private float lastY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        outerPaint.setColor(0xFFAFAFAF);
        centerPaint.setColor(0xFF313131);
        linePaint.setColor(0xFFC5C5C5);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
        gestureDetector = new GestureDetector(context, new GestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setList(List<String> list) {
        items = list;
        totalScrollY = 0;
        selectedItem = initPosition < list.size() ? initPosition : 0;
        requestLayout();
        invalidate();
    }

    /** Text size in scaled pixels (sp). */
    public void setTextSize(float size) {
        float px = size * getResources().getDisplayMetrics().scaledDensity;
        outerPaint.setTextSize(px);
        centerPaint.setTextSize(px);
        itemHeight = Math.round(px);
        requestLayout();
        invalidate();
    }

    /** Centres item position without telling the listener. */
    public void setCurrentItem(int position) {
        initPosition = position;
        totalScrollY = 0;
        selectedItem = position;
        invalidate();
    }

    /** Colours of the other items, the selected item and the two lines; 0 keeps a colour as it is. */
    public void setColor(int outerColor, int centerColor, int lineColor) {
        if (outerColor != 0) outerPaint.setColor(outerColor);
        if (centerColor != 0) centerPaint.setColor(centerColor);
        if (lineColor != 0) linePaint.setColor(lineColor);
        invalidate();
    }

    /** Length in pixels of the two lines around the selected item (0 = the whole width). */
    public void setLinWidth(int width) {
        lineWidth = width;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
    }

    public void setListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    static int getSelectedItem(LoopView loopView) {
        return loopView.selectedItem;
    }

    void startFling(float velocityY) {
        cancelTimer();
        mTimer = new Timer();
        mTimer.schedule(new FlingTask(this, velocityY, mTimer), 0L, 10L);
    }

    private void smoothScroll() {
        cancelTimer();
        int offset = (int) (totalScrollY % (lineSpacingMultiplier * itemHeight));
        mTimer = new Timer();
        mTimer.schedule(new SmoothScrollTask(this, offset, mTimer), 0L, 10L);
    }

    private void cancelTimer() {
        if (mTimer != null) mTimer.cancel();
    }

    /** The item whose slot is `slot` places below the centre (negative = above), or -1 for none. */
    private int itemAt(int slot) {
        int size = items.size();
        if (size == 0) return -1;
        int index = initPosition + Math.round(totalScrollY / (lineSpacingMultiplier * itemHeight)) + slot;
        if (isLoop) return ((index % size) + size) % size;
        return index >= 0 && index < size ? index : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (lineSpacingMultiplier * itemHeight * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pitch = lineSpacingMultiplier * itemHeight;
        if (pitch <= 0) return;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The part of a pitch the column has moved past the nearest item.
        float shift = totalScrollY - Math.round(totalScrollY / pitch) * pitch;
        int slots = (int) (getHeight() / pitch / 2) + 1;
        for (int slot = -slots; slot <= slots; slot++) {
            int index = itemAt(slot);
            if (index < 0) continue;
            float y = centerY + slot * pitch - shift;
            Paint paint = Math.abs(y - centerY) < pitch / 2 ? centerPaint : outerPaint;
            // A line's middle is about 0.35 of the text size above its baseline.
            canvas.drawText(items.get(index), centerX, y + itemHeight * 0.35F, paint);
        }
        float half = (lineWidth > 0 ? Math.min(lineWidth, getWidth()) : getWidth()) / 2f;
        canvas.drawLine(centerX - half, centerY - pitch / 2, centerX + half, centerY - pitch / 2, linePaint);
        canvas.drawLine(centerX - half, centerY + pitch / 2, centerX + half, centerY + pitch / 2, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                totalScrollY += (int) (lastY - event.getRawY());
                lastY = event.getRawY();
                if (!isLoop) {
                    float pitch = lineSpacingMultiplier * itemHeight;
                    int top = (int) (-initPosition * pitch);
                    int bottom = (int) ((items.size() - 1 - initPosition) * pitch);
                    totalScrollY = Math.max(top, Math.min(bottom, totalScrollY));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A fling ends in a snap of its own.
                if (!flung) smoothScroll();
                break;
        }
        return true;
    }
}
