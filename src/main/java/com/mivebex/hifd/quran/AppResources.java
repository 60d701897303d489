package com.mivebex.hifd.quran;

/**
 * Attribute sets of the app's own views. Each array lists attribute ids in ascending order, as
 * obtainStyledAttributes needs; the index of an attribute in the array is its index in the
 * TypedArray.
 */
final class AppResources {
	static final class Styleable {
		/** 0 aspectMode (flags), 1 heightRatio, 2 parentId, 3 widthRatio (res/values/attrs_web.xml). */
		static final int[] AspectRatioImageView = {
			R.attr.aspectMode, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
		};
	}
}
