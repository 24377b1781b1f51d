package com.garsazo.apps;

import android.os.Handler;

/** Runs an action every delay ms on the main thread while running is set. */
public class ProgressTicker {
	boolean running;
	/**
	 * new Handler() binds to the looper of the constructing thread, so a ProgressTicker must be
	 * built on the main thread.
	 */
	final Handler handler = new Handler();
	final Runnable runnable;
	long delay = 500;

	public ProgressTicker(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Clearing running stops the ticker after the run that is already posted, not at
				// once.
				if (running)
					handler.postDelayed(this, delay);
			}
		};
	}
}
