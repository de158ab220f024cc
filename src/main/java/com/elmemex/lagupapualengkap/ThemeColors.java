/*
 * Names the app as the source of shared text: the default id is always the app name string, and
 * any id is resolved through the context.
 */
package com.elmemex.lagupapualengkap;

import android.content.Context;

/**
 * The source that the app's shared texts name.
 */
public final class ThemeColors {
	private ThemeColors() {
	}

	public static int getDefaultSourceId(Context context) {
		return R.string.app_name;
	}

	public static String getSourceName(Context context, int sourceId) {
		return context.getString(sourceId);
	}
}
