/*
 * Shows the menu as a PopupWindow over the right end of the row once a left swipe ends, and never
 * moves the row; the library instead slides the row aside under the finger and reveals menu views
 * laid out in it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stands in for SwipeMenuListView (com.baoyz.swipemenulistview), a ListView whose rows can be swiped
 * aside to show menu buttons. A swipe to the left across a row (a quarter of its width) shows the
 * menu that the SwipeMenuCreator fills, as buttons at the row's right end; a tap on a button goes to
 * the OnMenuItemClickListener, and the menu closes unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private PopupWindow menuWindow;

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_UP:
                // Only the down and up points are judged, and nothing tracks the finger in
                // between: on a 360-pixel list, a 100-pixel leftward swipe passes the 90-pixel
                // quarter if it moved under 100 pixels vertically.
                float dx = downX - ev.getX();
                if (menuCreator != null && downPosition != INVALID_POSITION
                        && dx > getWidth() / 4f && dx > Math.abs(ev.getY() - downY)) {
                    openMenu(downPosition);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void openMenu(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu(getContext());
        menuCreator.create(menu);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItem(i);
            TextView button = new TextView(getContext());
            button.setText(item.getTitle());
            button.setTextColor(item.getTitleColor());
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.getBackground());
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keepOpen = menuItemClickListener != null
                            && menuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) {
                        closeMenu();
                    }
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(item.getWidth(), row.getHeight()));
            width += item.getWidth();
        }
        closeMenu();
        menuWindow = new PopupWindow(buttons, width, row.getHeight(), true);
        menuWindow.setOutsideTouchable(true);
        menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int[] location = new int[2];
        row.getLocationInWindow(location);
        menuWindow.showAtLocation(this, Gravity.NO_GRAVITY, location[0] + row.getWidth() - width, location[1]);
    }

    private void closeMenu() {
        if (menuWindow != null) {
            menuWindow.dismiss();
            menuWindow = null;
        }
    }

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
