/*
 * Reads the app's theme id and reads its name under a given theme.
 */
package com.mivebex.hifd.quran;

import android.content.Context;

final class DeviceUtils {
	private DeviceUtils() {
	}

	/** The app's theme resource id. */
	static int getThemeId(Context context) {
		// This is 0 when the manifest sets no application theme.
		return context.getApplicationInfo().theme;
	}

	/** The app's name, read in the given theme. */
	static String getAppName(Context context, int themeId) {
		return new android.view.ContextThemeWrapper(context, themeId).getString(R.string.app_name);
	}
}
