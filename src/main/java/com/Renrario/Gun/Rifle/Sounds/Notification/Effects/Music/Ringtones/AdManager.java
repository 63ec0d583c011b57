package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt here: it shows no ad, and hides the space
 * kept for one.
 */
final class AdManager {
	private AdManager() {
	}

	static void attach(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}
}
