/*
 * Repeats a caller's tick on the main looper every 500 ms. start posts loop once, loop runs the
 * tick and reposts itself, and stop removes the pending post.
 */
package com.sydetro.avicii;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {

	private static final long PERIOD_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	BlinkTimer(final Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts the ticks; does nothing while they run.
	 */
	void start() {
		if (! running) {
			running = true;
			// The first tick comes one period after start, not at once.
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
