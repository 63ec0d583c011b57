package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of this app's screens: it sets the content view, and the toolbar as the action bar
 * when the screen enables one, with up navigation when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the toolbar's colour and the colour for its controls; -1 leaves either as it is.
	 */
	protected abstract void onToolbarSwatchReady(int rgb, int imageHsl);

	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				if (getSupportActionBar() != null && isParentReachable()) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A parent is reachable when the screen names, among its parent classes, an activity of this
	 * app other than itself.
	 */
	static class ParentChecker {
		boolean isReachable(Activity activity, String theme) {
			if (activity instanceof AndromoActivity) {
				String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
				for (int i = 0; parents != null && i < parents.length; i++) {
					String name = activity.getPackageName() + "." + parents[i];
					if (!name.equals(activity.getClass().getName())) {
						try {
							Class.forName(name);
							return true;
						} catch (ClassNotFoundException e) {
							// not an activity of this app
						}
					}
				}
			}
			return false;
		}
	}
}
