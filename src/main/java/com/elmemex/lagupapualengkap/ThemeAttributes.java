/*
 * Static helpers that resolve theme attributes into resource ids and colours, and do small sums on
 * packed ARGB colours. getThemeColor wraps the context in the given theme before reading
 * colorPrimary, so the result follows that theme rather than the context's own. getLuminanceColor
 * and blendColors need no context at all.
 */
package com.elmemex.lagupapualengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeAttributes {
	private ThemeAttributes() {
	}

	/** The resource an attribute of the context's theme points at, 0 when none. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of an attribute of the context's theme, 0 when none. */
	public static int getColor(Context context, int attr) {
		// The typed array must be recycled once read; an unset attribute yields the default 0,
		// which is fully transparent black.
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	public static int getPrimaryTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryTextColor(Context context, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}

	/** The primary colour of a theme, which colours the bars it styles. */
	public static int getThemeColor(Context context, int theme) {
		return getColor(getThemedContext(context, theme), android.R.attr.colorPrimary);
	}

	/** Black or white, whichever reads better on the colour. */
	public static int getLuminanceColor(int color) {
		// A weighted sum of the 0 to 255 channels. Pure red gives 0.299 × 255 ≈ 76, below 140, so
		// white; yellow gives about 226, so black. Alpha is ignored.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 140 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway between two colours. */
	public static int blendColors(int first, int second) {
		// Each channel, alpha included, is averaged with integer division that rounds down: 255
		// and 0 give 127.
		return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
			(Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
	}
}
