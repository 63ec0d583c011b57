/*
 * Resolves the launcher activity from the package manager's launch intent and builds that class
 * with the same intent. Once set up, the activity is left to run before its list and now-playing
 * views are read. The screen size comes from the qualifiers, and native graphics mode lets draw()
 * produce real pixels for the saved image.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=Start`. Launches the app's MAIN/LAUNCHER activity as Android does,
 * prints the titles in its list and the now-playing title, and saves the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test
	public void start() throws Exception {
		TestHost host = new TestHost();
		// This needs a MAIN/LAUNCHER activity in the manifest; without one, launch is null and the
		// next line throws.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		host.pump();
		host.advance(300);

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		System.out.println("Screen: " + activity.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + texts(list.getChildAt(i)));
		}
		System.out.println("Now playing: "
				+ ((TextView) activity.findViewById(R.id.track_title)).getText());

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the view must already have a
		// non-zero width and height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Creates the output folder if it is missing; if it already exists, mkdirs just returns
		// false.
		new java.io.File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	/**
	 * Collects text depth-first. A TextView gives its own text, and a group joins its children's
	 * non-empty texts with two spaces. For example, a row with a title view and an empty view
	 * prints only the title.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder builder = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				if (text.length() > 0) {
					builder.append(builder.length() > 0 ? "  " : "").append(text);
				}
			}
		}
		return builder.toString();
	}
}
