package com.mivebex.hifd.quran;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
		// The preference XML is added before NotificationSetup works on this fragment.
		a(R.xml.one_signal_preferences);
		NotificationSetup.setupPreferences(this);
	}
}
