/*
 * Reads theme colours in two steps. getThemeStyle resolves a style over a copy of the context's
 * theme and caches its primary and accent TypedValues in a static map keyed by style id;
 * getPrimaryColor and getAccentColor later read that map by the same id. An id never passed to
 * getThemeStyle gets the default colour. The map is shared by all callers and never cleared, and
 * the last getThemeStyle call for an id wins.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Reads styles named by theme attributes and the colours they give.
 */
public class ThemeUtils {

	/** Primary and accent colour of each style getThemeStyle has read, by style id. */
	private static final SparseArray<TypedValue[]> styleColors = new SparseArray<TypedValue[]>();

	/**
	 * The resource a theme attribute points at (a style for R.attr.toolbar_theme), 0 when the
	 * theme does not set it.
	 */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, chains of references are followed to the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * Applies the style over the context's theme and reads its colorPrimary and colorAccent;
	 * returns the style id under which getPrimaryColor and getAccentColor give them.
	 */
	public static int getThemeStyle(Context context, int resId) {
		// A fresh theme, copied from the context's theme, keeps the context's own theme unchanged;
		// force makes the style's values win.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(resId, true);
		TypedValue primary = new TypedValue();
		TypedValue accent = new TypedValue();
		// Index 0 holds the primary colour and index 1 the accent, which is the order getColor
		// relies on. An attribute the theme does not set is stored as null.
		styleColors.put(resId, new TypedValue[] {
				theme.resolveAttribute(R.attr.colorPrimary, primary, true) ? primary : null,
				theme.resolveAttribute(R.attr.colorAccent, accent, true) ? accent : null });
		return resId;
	}

	/** The style's colorPrimary; 0 when it has none. */
	public static int getPrimaryColor(int themeId) {
		return getColor(themeId, 0, 0);
	}

	/** The style's colorAccent; defaultColor when it has none. */
	public static int getAccentColor(int themeId, int defaultColor) {
		return getColor(themeId, 1, defaultColor);
	}

	private static int getColor(int themeId, int index, int defaultColor) {
		TypedValue[] colors = styleColors.get(themeId);
		// Only plain colour ints are accepted. A value that resolves to another type, such as a
		// file-backed colour state list, gives the default.
		if (colors == null || colors[index] == null
				|| colors[index].type < TypedValue.TYPE_FIRST_COLOR_INT || colors[index].type > TypedValue.TYPE_LAST_COLOR_INT) {
			return defaultColor;
		}
		return colors[index].data;
	}
}
