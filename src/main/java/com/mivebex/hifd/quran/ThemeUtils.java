/*
 * Resolves theme attributes for a context: getAttrColor follows references down to a final colour
 * and the two text-colour helpers build on it, while resolveResourceAttribute returns the resource
 * an attribute names and getThemedContext wraps the context in another theme.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute resolves to in the context's theme, or 0 when unset. */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A reference to a colour resource is loaded from the resources, while an inline colour
		// literal sits in data. A colour that is exactly 0 looks unset, so getSecondaryColor uses
		// its fallback for it.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	/** The resource a theme attribute names (a style, for example), or 0 when unset. */
	static int resolveResourceAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context seen through the given theme (a toolbar theme, for example). */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the fallback when the theme has none. */
	static int getSecondaryColor(Context context, int fallback) {
		int color = getAttrColor(context, android.R.attr.textColorSecondary);
		return color != 0 ? color : fallback;
	}
}
