/*
 * Classifies links by scheme and converts them, either to a dialable tel: address or to readable
 * text that shortenForDisplay can cap. Every method is static and keeps no state.
 */
package com.mivebex.hifd.quran;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the links that the web screens are asked to open.
 */
final class UriChecks {
	/** Display texts longer than this keep their start and end in an ellipsis. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** An in-app link, andromo://&lt;screen&gt;/&lt;page&gt;, opened by ExternalLinks.openLink. */
	static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** The link as a reader sees it, with its percent escapes decoded. */
	static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** The tel: link with its number in dialable form: keypad letters as digits, no separators. */
	static Uri toTelUri(Uri uri) {
		String number = PhoneNumberUtils.convertKeypadLettersToDigits(uri.getSchemeSpecificPart());
		// For example, tel:555-CALL becomes the number 5552255, and the null fragment leaves none
		// on the result.
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
	}

	/** Pages on the device (file: addresses, the app's assets among them). */
	static boolean isLocal(Uri uri) {
		return "file".equals(uri.getScheme());
	}

	/**
	 * Texts of up to 60 chars pass unchanged. A longer text keeps 29 chars from each end around
	 * one ellipsis char, 59 in all; a 100-char text shows chars 0–28 and 71–99.
	 */
	static String shortenForDisplay(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH) {
			return text;
		}
		int half = (MAX_DISPLAY_LENGTH - 1) / 2;
		return text.substring(0, half) + "\u2026" + text.substring(text.length() - half);
	}
}
