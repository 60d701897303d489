package com.mivebex.hifd.quran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: it loads no ad and leaves the ad
 * layout empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
	}

	public static void onActivityRestart() {
	}
}
