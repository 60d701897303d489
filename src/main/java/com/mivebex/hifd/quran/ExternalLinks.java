/*
 * Turns links from the web screens into activity starts: in-app links become explicit intents for
 * one of the app's screens, and other links become view or send intents for other apps.
 */
package com.mivebex.hifd.quran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the screens and apps that links in the web screens lead to.
 */
final class ExternalLinks {
	/**
	 * Opens an in-app link andromo://&lt;screen&gt;/&lt;page&gt;: the screen is the class name of one of
	 * the app's activities, the page (optional) the path that it opens instead of its first page.
	 * Returns false when the app has no such screen.
	 */
	static boolean openLink(Activity activity, Uri uri) {
		// The host is taken as a class name inside the app's package, so a host "X" targets
		// "<package>.X".
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		String page = uri.getPath();
		// A path that is absent or just "/" opens the screen's first page. A longer path such as
		// "/a.html" is passed as the page extra.
		if (page != null && page.length() > 1) {
			intent.putExtra("com.mivebex.hifd.quran.NAVIGATION_PAGE", page);
		}
		// Checking the intent before starting it returns false instead of letting startActivity
		// throw ActivityNotFoundException for an unknown screen.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}

	/** Opens a web address in another app; throws ActivityNotFoundException when none takes it. */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent for a link of the given scheme: sms and smsto write a message, others view. */
	static Intent createIntent(Uri uri, String scheme) {
		// The comparison is case-sensitive, so only lower-case "sms" and "smsto" get
		// ACTION_SENDTO.
		boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
