package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. It takes no context, so it reaches the
 * connectivity service through the application of this process.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	static boolean isOnline() {
		Context context = currentApplication();
		ConnectivityManager manager = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static Application currentApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
