/*
 * Checks the menu and navigation common to the app's activities. The about and settings items
 * start their activities from the launcher and from a content screen, and a content screen's home
 * item starts the launcher and finishes the screen.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	@Test
	public void commonMenuOpensAboutAndSettingsFromTheLauncherAndAScreen() {
		// A LauncherActivity and an Html45080 are both checked, so the items work whichever
		// activity hosts the menu.
		Activity[] activities = {Robolectric.setupActivity(LauncherActivity.class), Robolectric.setupActivity(Html45080.class)};
		for (Activity activity : activities) {
			ShadowActivity shadow = shadowOf(activity);
			shadow.clickMenuItem(R.id.menu_about);
			assertEquals(AndromoAboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
			shadow.clickMenuItem(R.id.menu_settings);
			assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void upFromAScreenReachesTheLauncher() {
		HtmlArchiveActivity screen = Robolectric.setupActivity(HtmlArchiveActivity.class);
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The home item goes straight to onOptionsItemSelected, as a tap on the toolbar's up arrow
		// would send it.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
