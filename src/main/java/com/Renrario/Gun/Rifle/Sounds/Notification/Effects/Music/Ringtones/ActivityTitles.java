package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the title of one of this app's activities, by its index in activity_000_classes. An index
 * with no activity gives the app's name.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classes.length) {
			try {
				return packageManager.getActivityInfo(new ComponentName(context,
						context.getPackageName() + "." + classes[index]), 0)
						.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
