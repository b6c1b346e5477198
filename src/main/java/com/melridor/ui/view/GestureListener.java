/*
 * Routes LoopView gestures: a press cancels the view's running timer, stopping any scroll
 * animation, and a fling starts a new one from the vertical velocity.
 */
package com.melridor.ui.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final LoopView loopView;
	
	GestureListener(LoopView loopview) {
		this.loopView = loopview;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		if (loopView.mTimer != null)
			loopView.mTimer.cancel();
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		loopView.startFling(velocityY);
		return true;
	}

}
