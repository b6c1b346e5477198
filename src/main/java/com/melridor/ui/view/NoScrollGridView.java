package com.melridor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * A GridView that is as tall as all its rows, so it can sit in a row of a list without scrolling
 * by itself. A tap on the grid where there is no item goes to the list row that holds the grid
 * (setListView), so the row stays tappable.
 */
public class NoScrollGridView extends GridView {

    private SwipeMenuListView listView;

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The list this grid sits in. */
    public void setListView(SwipeMenuListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listView != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                && pointToPosition((int) ev.getX(), (int) ev.getY()) == AdapterView.INVALID_POSITION) {
            int row = listView.getPositionForView(this);
            if (row != AdapterView.INVALID_POSITION) {
                View rowView = listView.getChildAt(row - listView.getFirstVisiblePosition());
                listView.performItemClick(rowView, row, listView.getItemIdAtPosition(row));
            }
        }
        return super.onTouchEvent(ev);
    }
}
