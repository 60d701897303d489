package com.mivebex.hifd.quran;

/** Stand-in for the outside ad service's settings: only the placements the screens name. */
public final class AdConfig {
	private AdConfig() {
	}

	public enum AdPlacement {
		CONTENT
	}
}
