/*
 * Robolectric tests of the about and settings screens. They check the about screen's version line,
 * toolbar title and up arrow. They also check that the settings screen's notifications switch is
 * on by default, turns off with a tap, and is still off when a new settings screen reads the
 * stored preference.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {
	@Test
	public void aboutShowsVersionAndTitleAndUpArrowClosesIt() throws Exception {
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		assertEquals("Version " + version, ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		Toolbar toolbar = about.findViewById(R.id.toolbar);
		assertEquals("About " + about.getString(R.string.app_name), toolbar.getTitle().toString());
		// The up arrow is taken to be the toolbar's last ImageButton child, and the test relies on
		// one being there.
		View up = null;
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				up = toolbar.getChildAt(i);
			}
		}
		up.performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void settingsShowsItsPreferenceAndKeepsAChange() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) settings.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		SwitchPreferenceCompat notifications = (SwitchPreferenceCompat) fragment.findPreference(NotificationSetup.KEY_NOTIFICATIONS_ENABLED);
		assertTrue(notifications.isChecked());
		assertEquals(settings.getString(R.string.notifications_summary), notifications.getSummary());
		RecyclerView list = fragment.getListView();
		// The list has no window to size it, so it is measured and laid out at a fixed 480 by 800
		// px. This makes it create its row views before row 0 is clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Row 0 is taken to be the notifications switch; clicking the row toggles it and writes
		// the new value.
		list.getChildAt(0).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(NotificationSetup.KEY_NOTIFICATIONS_ENABLED, true));
		// A fresh activity rebuilds the fragment from storage, so an unchecked switch there proves
		// the change was saved and not only shown.
		SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
		AndromoPreferencesFragment shown = (AndromoPreferencesFragment) again.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		assertFalse(((SwitchPreferenceCompat) shown.findPreference(NotificationSetup.KEY_NOTIFICATIONS_ENABLED)).isChecked());
	}
}
