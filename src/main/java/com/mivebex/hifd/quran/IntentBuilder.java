/*
 * Prepares URIs for intents: other-app links get lower-case schemes, and browser links get an http
 * scheme when they have none.
 */
package com.mivebex.hifd.quran;

import android.net.Uri;

/**
 * Turns the links that the web screens hand to other apps into the data of their intents.
 */
final class IntentBuilder {
	/**
	 * The link as intent data, its scheme in lower case as intent filters match it. Each caller
	 * passes one constant per scheme family (5432 tel, sms, smsto, market; 5418 mailto, geo;
	 * 5383 vnd.youtube); it is not read.
	 */
	static Uri prepareUri(Uri uri, int code) {
		// normalizeScheme lower-cases only the scheme. "TEL:123" becomes "tel:123", and the rest
		// of the link is unchanged.
		return uri.normalizeScheme();
	}

	/** A web address for a browser: a link without a scheme is taken as http. */
	static Uri toBrowserUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}
		return uri.normalizeScheme();
	}
}
