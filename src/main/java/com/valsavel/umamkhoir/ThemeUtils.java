/*
 * Static helpers that read colors and style ids from a context's theme, and wrap a context in
 * another theme.
 */
package com.valsavel.umamkhoir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The color the theme gives to attr, or 0 when the theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		// The TypedArray is recycled right after the single read, as obtainStyledAttributes
		// requires.
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource id (a style) the theme gives to attr, or 0 when none.
	 */
	public static int getToolbarThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute still
		// yields the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		// A new wrapper on each call; views inflated with it use themeRes on top of the context's
		// theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * The color for inactive controls: color with its alpha scaled by the theme's
	 * android:disabledAlpha (0.5 when the theme has none).
	 */
	public static int getShade(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float disabledAlpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Example: an opaque color (alpha 255) with disabledAlpha 0.5 gets alpha 128, since 127.5
		// rounds up; red, green and blue stay the same.
		int alpha = Math.round(Color.alpha(color) * disabledAlpha);
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
}
