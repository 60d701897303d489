package com.mivebex.hifd.quran;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from API 21, and the window draws that color only once
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		setContentView(R.layout.about_layout);
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			// A missing toolbar is only logged, and the null check on the action bar below covers
			// the case where none exists.
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		TextView textView = findViewById(R.id.app_version);
		if (textView != null) {
			// The version is formatted into the resource string and parsed as HTML, so markup in
			// the resource renders styled; the developer line does the same with its bold tag.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));
		}
		textView = findViewById(R.id.app_developer);
		if (textView != null) {
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			textView.setVisibility(View.VISIBLE);
		}
		textView = findViewById(R.id.build_version);
		if (textView != null) {
			textView.setText(getString(R.string.about_dialog_build_version, "5.3.23/2.0"));
		}
		textView = findViewById(R.id.copyright);
		if (textView != null) {
			textView.setText(getString(R.string.about_dialog_copyright, "2021"));
		}
		View view = findViewById(R.id.analytics_notice);
		if (view != null) {
			// The notice shows when analytics is on or consent is required, and is otherwise GONE,
			// so it takes no space.
			view.setVisibility(Analytics.isEnabled(this) || ConsentHelper.requiresConsent() ? View.VISIBLE : View.GONE);
		}
		view = findViewById(R.id.about_separator);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		view = findViewById(R.id.about_andromo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_logo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.andromo_banner);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		if ((textView = findViewById(R.id.custom_text)) != null) {
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen instead of navigating to a parent, but the item still goes to
		// super and its result is returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.onStartSession(this, "About App");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the session opened in onStart, so each visible period is counted once.
		Analytics.onEndSession(this);
	}
}
