package com.melridor.ui.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final LoopView loopView;
	
	GestureListener(LoopView loopview) {
		this.loopView = loopview;
	}

	@Override
	public final boolean onDown(MotionEvent motionevent) {
		if (loopView.mTimer != null)
			loopView.mTimer.cancel();
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
		// Only the vertical velocity is used.
		loopView.startFling(f1);
		return true;
	}

}
