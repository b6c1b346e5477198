/*
 * Animates a LoopView fling as a timer task. Each run moves totalScrollY by a step taken from a
 * decaying speed and posts 1000 to the view's handler. Once the speed is 20 or less, it cancels
 * the timer and posts 2000. Outside loop mode, the scroll is clamped to the first and last item.
 */
package com.melridor.ui.view;

import java.util.Timer;
import java.util.TimerTask;

final class FlingTask extends TimerTask {
	final LoopView loopView;
	final float startVelocity;
	final Timer timer;
	float speed;

	FlingTask(LoopView loopview, float velocity, Timer timer) {
		this.loopView = loopview;
		this.startVelocity = velocity;
		this.timer = timer;
		speed = Integer.MAX_VALUE;
	}

	@Override
	public final void run() {
		// Integer.MAX_VALUE marks the speed as unset, so only the first run clamps startVelocity;
		// for example, -3500 becomes -2000.
		if (speed == Integer.MAX_VALUE) {
			if (Math.abs(startVelocity) > 2000F) {
				if (startVelocity > 0.0F)
					speed = 2000F;
				else
					speed = -2000F;
			} else {
				speed = startVelocity;
			}
		}
		if (Math.abs(speed) >= 0.0F && Math.abs(speed) <= 20F) {
			timer.cancel();
			loopView.handler.sendEmptyMessage(2000);
		} else {
			// The step is truncated to an int: speed 1990 gives 19.9, which becomes 19.
			int step = (int) ((speed * 10F) / 1000F);
			loopView.totalScrollY -= step;
			if (!loopView.isLoop) {
				if (loopView.totalScrollY <= ((int) (-loopView.initPosition * (loopView.lineSpacingMultiplier * loopView.itemHeight)))) {
					// Reaching an end sets the speed to 40, which the decay below lowers to 20, so
					// the next run stops.
					speed = 40F;
					loopView.totalScrollY = (int) (-loopView.initPosition * (loopView.lineSpacingMultiplier * loopView.itemHeight));
				} else if (loopView.totalScrollY >= (int) ((loopView.items.size() - 1 - loopView.initPosition)
						* (loopView.lineSpacingMultiplier * loopView.itemHeight))) {
					loopView.totalScrollY = (int) ((loopView.items.size() - 1 - loopView.initPosition)
							* (loopView.lineSpacingMultiplier * loopView.itemHeight));
					speed = -40F;
				}
			}
			if (speed < 0.0F)
				speed += 20F;
			else
				speed -= 20F;
			loopView.handler.sendEmptyMessage(1000);
		}
	}

}
