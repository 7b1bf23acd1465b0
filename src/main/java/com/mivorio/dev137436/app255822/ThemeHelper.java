/*
 * Takes the theme from the activity's manifest entry when the context is an activity. Otherwise,
 * or when that entry has none or cannot be looked up, it falls back to the application's theme.
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds the theme a screen runs under.
 */
public class ThemeHelper {

	/**
	 * The activity's theme from the manifest, else the application's; 0 when neither sets one.
	 */
	public static int getThemeResId(Context context) {
		// Non-activity contexts go straight to the application theme.
		if (context instanceof Activity) {
			try {
				int themeResId = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				// getThemeResource gives 0 when the activity sets no theme, and that case falls
				// through to the application theme.
				if (themeResId != 0) {
					return themeResId;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return context.getApplicationInfo().theme;
	}
}
