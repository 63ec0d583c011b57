package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * The player's preferences. The app has one stream mode.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getStreamMode(Context context) {
		return PlayerType.STREAM;
	}
}
