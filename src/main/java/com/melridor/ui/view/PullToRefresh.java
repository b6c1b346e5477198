/*
 * ScrollView for pull-to-refresh whose only child must be a LinearLayout holding a header at index
 * 0 and content at index 1. Layout sizes the content to the view and scrolls the header out of
 * sight. Releasing with the view scrolled to the top calls the listener once, and finishRefresh
 * hides the header again and allows the next refresh.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PullToRefresh extends ScrollView {

	private View headerView;
	private boolean firstLayout = true;
	private float startY = 0;
	private boolean refreshing = false;
	private OnRefreshListener refreshListener;

	public PullToRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			setScrollbarFadingEnabled(false);
			LinearLayout wrapper = (LinearLayout) getChildAt(0);
			// Making the content as tall as the view leaves exactly the header's height to scroll,
			// even for short content.
			wrapper.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(getWidth(), getHeight()));
			headerView = wrapper.getChildAt(0);
		}
		if (!changed && firstLayout) {
			// headerView is only assigned on a changed layout, so this needs an earlier changed pass.
			// Scrolling by the header height hides it.
			scrollTo(0, headerView.getHeight());
			firstLayout = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// 0 means no start position has been recorded yet.
			startY = 0;
			if (getScrollY() > 0) {
				smoothScrollTo(0, headerView.getHeight());
			} else {
				if (refreshing) {
					return false;
				}
				refreshing = true;
				// refreshListener must be set before the first release at the top.
				refreshListener.onRefresh();
			}
            return false;
		case MotionEvent.ACTION_MOVE:
			if (startY == 0) {
				startY = ev.getY();
			}
			// Moves are swallowed while refreshing, or until the downward drag since the first
			// move exceeds the scroll offset. With scrollY 100, a 60 px drag is swallowed and a
			// 120 px drag reaches the ScrollView.
			if (ev.getY() - startY < getScrollY() || refreshing) {
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void finishRefresh() {
		smoothScrollTo(0, headerView.getHeight());
		refreshing = false;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

}
