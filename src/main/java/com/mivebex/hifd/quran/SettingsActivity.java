/*
 * Fills the settings screen's content area with the preferences fragment.
 */
package com.mivebex.hifd.quran;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen: hosts AndromoPreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored state already brings the fragment back, so replacing it here would throw that
		// one away for a new one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
		}
	}
}
