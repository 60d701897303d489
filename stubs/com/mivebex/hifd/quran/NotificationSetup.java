package com.mivebex.hifd.quran;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the outside push-notification service: it registers with no
 * server. It only shows the notification preference's state in its summary.
 */
public final class NotificationSetup {
	public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

	private NotificationSetup() {
	}

	public static void setupPreferences(PreferenceFragmentCompat fragment) {
		Preference preference = fragment.findPreference(KEY_NOTIFICATIONS_ENABLED);
		if (preference != null) {
			preference.setSummary(R.string.notifications_summary);
		}
	}
}
