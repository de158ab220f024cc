/*
 * Runs a task on the main looper every 500 ms. start() schedules the first run one interval later,
 * and each run reposts the same tick, so the loop lasts until stop() removes it.
 */
package com.elmemex.lagupapualengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task about twice a second on the main thread, from start() until stop().
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// The next run is posted only after the task returns, so runs never overlap on the
			// main thread.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	public void start() {
		// Removing any pending tick first keeps a second start() from running two loops side by
		// side.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
