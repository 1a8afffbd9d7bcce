/*
 * Repeats a task through a Handler tied to the creating thread's Looper. start posts tick once,
 * and each tick runs the task and reposts itself. stop clears the flag and drops the pending tick.
 */
package com.mivorio.dev468896.app507411;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created the timer, from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL = 500L;
	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** A second start while running does not double the rate. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
