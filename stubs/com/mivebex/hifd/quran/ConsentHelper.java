package com.mivebex.hifd.quran;

/**
 * Stand-in for the outside ad/analytics consent service: no consent form
 * is asked for.
 */
public final class ConsentHelper {
	private ConsentHelper() {
	}

	public static boolean requiresConsent() {
		return false;
	}
}
