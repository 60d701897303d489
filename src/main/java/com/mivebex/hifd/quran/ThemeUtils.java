package com.mivebex.hifd.quran;

import android.content.Context;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute resolves to in the context's theme, or 0 when unset. */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
