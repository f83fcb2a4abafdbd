/*
 * Runs a task repeatedly on the main looper while the timer is on. start posts the first tick,
 * each tick runs the task and posts the next one only while running is still true, and stop clears
 * the flag and drops any pending tick.
 */
package com.valsavel.umamkhoir;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms, from start until stop.
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// The task may have stopped the timer.
			if (running) {
				// The next tick is posted only after the task returns, so the 500 ms is counted
				// from the end of each run.
				handler.postDelayed(tick, INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * The first tick comes one interval after start. Starting a running timer does nothing.
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		// Removing the pending tick makes a stop from outside the task take effect before the next
		// run.
		handler.removeCallbacks(tick);
	}

	public boolean isRunning() {
		return running;
	}
}
