/*
 * Timer task that snaps LoopView's scroll to an item boundary. The first run turns offset into the
 * distance left. Each run moves totalScrollY by a tenth of it, at least 1 px, and posts 1000. When
 * nothing is left, it cancels the timer and posts 3000.
 */
package com.melridor.ui.view;

import java.util.Timer;
import java.util.TimerTask;

final class SmoothScrollTask extends TimerTask {
	final LoopView loopView;
	final int offset;
	final Timer timer;
	int remaining;
	int step;

	SmoothScrollTask(LoopView loopview, int offset, Timer timer) {
		this.loopView = loopview;
		this.offset = offset;
		this.timer = timer;
		remaining = Integer.MAX_VALUE;
		step = 0;
	}

	@Override
	public final void run() {
		if (remaining == Integer.MAX_VALUE) {
			if (offset < 0) {
				// An offset past half an item height is completed to the next item instead: with
				// item height 100 and offset 70, remaining is 30; with offset 20 it is -20.
				if (-offset > loopView.lineSpacingMultiplier * loopView.itemHeight / 2.0F)
					remaining = (int) (-loopView.lineSpacingMultiplier * loopView.itemHeight - offset);
				else
					remaining = -offset;
			} else if (offset > loopView.lineSpacingMultiplier * loopView.itemHeight / 2.0F)
				remaining = (int) (loopView.lineSpacingMultiplier * loopView.itemHeight - offset);
			else
				remaining = -offset;
		}
		step = (int) (remaining * 0.1F);
		if (step == 0)
			if (remaining < 0)
				step = -1;
			else
				step = 1;
		if (Math.abs(remaining) <= 0) {
			timer.cancel();
			loopView.handler.sendEmptyMessage(3000);
		} else {
			loopView.totalScrollY += step;
			loopView.handler.sendEmptyMessage(1000);
			remaining -= step;
		}
	}

}
