/*
 * Gives the app's screens a shared lifecycle. onCreate asks the subclass to inflate its layout,
 * installs the toolbar when the subclass enables it, and shows the up arrow when a parent is
 * reachable and the screen's own class name is in its parent list. It then posts the ad load to
 * the decor view's queue. onPostCreate passes the theme's primary colour to onToolbarSwatchReady.
 * The options menu gets Settings and About, and openCommonItem, which other activities can also
 * call, turns those items and the up arrow into navigation.
 */
package com.mivebex.hifd.quran;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: inflates the subclass's content, sets its toolbar as the action bar,
 * adds the common About and Settings menu items and leads up to the launcher.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a feature of the running platform is there; "material" needs Lollipop. */
	public static class FeatureChecker {
		/**
		 * Only the "material" feature can be true. Any other name gives false, null included,
		 * because equals is called on the literal.
		 */
		public boolean check(Activity activity, String feature) {
			return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Inflates the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// The arrow needs all three: an action bar, a reachable parent and this class's name in
		// the parent list. A subclass whose name is not listed gets no arrow.
		if (actionBar != null && isParentReachable()
				&& Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Posting runs the ad load after onCreate returns and earlier queued messages have run.
		// The isFinishing check skips it for a screen that was closed in the meantime.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has inflated its views by now.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	/** Called with the toolbar's colour and its dark shade (-1: derive it from the toolbar theme). */
	protected void onToolbarSwatchReady(int color, int darkColor) {
	}

	/** Loads the screen's ads once it shows. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The title is set on the activity and on the support action bar, so it shows whether or not a
	 * toolbar was installed.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/** Adds the app's common items (About, Settings) when addCommonItems is set. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		if (addCommonItems) {
			addCommonItems(menu);
		}
		return true;
	}

	/**
	 * Both items pass CATEGORY_SECONDARY as their order, so the menu places them with secondary
	 * items after a screen's ordinary ones.
	 */
	static void addCommonItems(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_settings, Menu.CATEGORY_SECONDARY, R.string.settings_activity_title);
		menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.about_activity_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return openCommonItem(this, item) || super.onOptionsItemSelected(item);
	}

	/** Opens About, Settings or, for the up arrow, the launcher; false for any other item. */
	static boolean openCommonItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			activity.startActivity(new Intent(activity, AndromoAboutActivity.class));
		} else if (item.getItemId() == R.id.menu_settings) {
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		} else if (item.getItemId() == android.R.id.home && activity instanceof AndromoActivity) {
			Intent up = new Intent(activity, LauncherActivity.class);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(up);
			activity.finish();
		} else {
			return false;
		}
		return true;
	}
}
