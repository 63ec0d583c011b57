package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Tells whether a download may start now: it needs a connection.
 */
final class NetworkState {
	private NetworkState() {
	}

	static boolean canDownload() {
		return NetworkChecker.isOnline();
	}
}
