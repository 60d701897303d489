package com.mivebex.hifd.quran;

import android.content.Context;

/**
 * Stand-in for the outside analytics service: it records nothing, sends
 * nothing and reports analytics as off.
 */
public final class Analytics {
	private Analytics() {
	}

	public static boolean isEnabled(Context context) {
		return false;
	}

	public static void logEvent(String category, String action, String label) {
	}

	public static void onStartSession(Context context, String screenName) {
	}

	public static void onEndSession(Context context) {
	}
}
