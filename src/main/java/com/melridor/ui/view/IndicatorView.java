/*
 * Draws one dot per page of the ViewPager given to setViewPager. The dot of the pager's current
 * item uses the white paint and every other dot the grey one. The page count comes from pageCount,
 * which gives 0 until a pager with an adapter is set, so the view measures no dot width and draws
 * nothing until then. The pager's listeners keep the view in step: a page change only repaints,
 * while an adapter change also re-measures, because the width depends on the count.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager; the dot of the current page is filled white, the
 * others grey. It follows page changes and a new adapter on the pager.
 */
public class IndicatorView extends View {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, read once in the constructor; it scales the 14 dp dot pitch, the 12 dp height
     * and the 3.5 dp radius.
     */
    private final float density;
    private ViewPager viewPager;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        selectedPaint.setColor(0xFFFFFFFF);
        otherPaint.setColor(0xFF6E6E6E);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                // Layout is requested because the new adapter may hold a different number of
                // pages, which changes the measured width; invalidate alone would keep the old
                // width.
                requestLayout();
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 5 pages at density 2 the width is 5 * 14 * 2 = 140 px plus padding; resolveSize
        // then fits it to the parent's spec.
        int width = (int) (pageCount() * 14 * density);
        int height = (int) (12 * density);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        // Returning here also keeps the draw from reaching viewPager.getCurrentItem() while no
        // pager or adapter is set.
        if (count == 0) return;
        float spacing = 14 * density;
        float radius = 3.5F * density;
        // Centres the row on the full width, without the padding: at width 200, 5 pages and a 28
        // px pitch, (200 - 140) / 2 + 14 = 44, so the dot centres fall at 44, 72, 100, 128 and
        // 156.
        float startX = (getWidth() - count * spacing) / 2f + spacing / 2f;
        float y = getHeight() / 2f;
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, y, radius, i == current ? selectedPaint : otherPaint);
        }
    }
}
