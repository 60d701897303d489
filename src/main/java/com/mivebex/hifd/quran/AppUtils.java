/*
 * Reads the installed app's version name from the package manager. It returns an empty string
 * instead of null or an exception, so callers can show the result directly.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {
	private AppUtils() {
	}

	/** The installed package's version name, or "" when the package manager has none. */
	static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
