/*
 * Loads the notification preference screen from the one_signal_preferences XML, then hands this
 * fragment to NotificationSetup to configure those preferences.
 */
package com.mivebex.hifd.quran;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.one_signal_preferences);
		NotificationSetup.setupPreferences(this);
	}
}
