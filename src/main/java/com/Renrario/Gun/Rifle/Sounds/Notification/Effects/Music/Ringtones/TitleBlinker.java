package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a blink step again and again, every intervalMillis, from the time it is posted until stop.
 * The caller posts task and sets running; the task reposts itself while running stays true.
 */
final class TitleBlinker {
	boolean running;
	final Handler handler = new Handler();
	final long intervalMillis = 500L;
	final Runnable task;

	TitleBlinker(final Runnable step) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					step.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}

	void stop() {
		handler.removeCallbacks(task);
		running = false;
	}
}
