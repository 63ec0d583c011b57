package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 83000 as "1:23".
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
	}
}
