package com.mivorio.dev137436.app216467;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a given runnable every interval while running is set; the caller posts runnable to start
 * and removes it from handler to stop.
 */
public class BlinkHelper {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	boolean running;
	final Runnable runnable;

	public BlinkHelper(final Runnable blink) {
		runnable = new Runnable() {
			@Override
			public void run() {
				blink.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
