package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme. A style's "colour" here is its primary text colour: the colour
 * that reads well on that style's background.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Returns the resource that the theme attribute points at, or 0 when the theme has none.
	 */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Returns the primary text colour of a style, or opaque white when the style sets none.
	 */
	static int resolveStyle(Context context, int style) {
		TypedArray values = context.obtainStyledAttributes(style,
				new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, 0xffffffff);
		values.recycle();
		return color;
	}

	/**
	 * The colour of active controls: the style's colour at 87% opacity.
	 */
	static int contrastColor(int styleColor) {
		return (styleColor & 0x00ffffff) | 0xdf000000;
	}

	/**
	 * The colour of inactive indicators: the active colour at 54% opacity.
	 */
	static int tintColor(int styleColor, int activeColor) {
		return (activeColor & 0x00ffffff) | 0x8a000000;
	}

	/**
	 * Returns the colour that a theme attribute holds, or 0 when the theme has none.
	 */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}
}
