/*
 * Builds the start screen from a string array of activity class names. At creation it looks each
 * one up in the package manager, fails at once if any is missing, and shows each screen's label
 * and icon in a list. A tap starts the class at the tapped position, and the options menu is
 * filled and handled by AndromoActivity's static helpers.
 */
package com.mivebex.hifd.quran;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** The start: lists the screens named in R.array.activity_000_classes and opens the one tapped. */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept for onItemClick: the adapter holds the ActivityInfo objects in the same order, so a
	 * list position indexes both.
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		final ActivityInfo[] screens = new ActivityInfo[classNames.length];
		PackageManager pm = getPackageManager();
		for (int i = 0; i < classNames.length; i++) {
			try {
				// ComponentName(this, name) needs the full class name, so each entry of the array
				// must include the package.
				screens[i] = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0);
			} catch (PackageManager.NameNotFoundException e) {
				// A name missing from the manifest stops the launcher at creation rather than
				// failing later on a tap.
				throw new IllegalStateException("Not in the manifest: " + classNames[i], e);
			}
		}
		ListView list = findViewById(R.id.screens);
		// ArrayAdapter fills screen_title from ActivityInfo.toString. getView then overwrites that
		// text with the real label.
		list.setAdapter(new ArrayAdapter<ActivityInfo>(this, R.layout.launcher_row, R.id.screen_title, screens) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView reuses convertView when it can, so the label and icon are set on
				// every call and never keep a recycled row's values.
				View row = super.getView(position, convertView, parent);
				ActivityInfo screen = getItem(position);
				((TextView) row.findViewById(R.id.screen_title)).setText(screen.loadLabel(getPackageManager()));
				// getIconResource gives the activity's icon, or else the application's. Glide
				// loads it asynchronously into the reused row.
				Glide.with(LauncherActivity.this).load(screen.getIconResource())
						.into((ImageView) row.findViewById(R.id.screen_icon));
				return row;
			}
		});
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Starts the class at the tapped position, using the same index into classNames as the
		// adapter.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AndromoActivity.addCommonItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that AndromoActivity does not handle go to the default handling.
		return AndromoActivity.openCommonItem(this, item) || super.onOptionsItemSelected(item);
	}
}
