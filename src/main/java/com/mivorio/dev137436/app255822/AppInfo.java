/*
 * Reads the application label from the app's ApplicationInfo through the package manager and
 * returns it as a plain string.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;

/**
 * Facts about the installed app.
 */
public class AppInfo {

	/**
	 * The app's label from the manifest. Callers pass the screen's theme (ThemeHelper.getThemeResId);
	 * the label is the same under every theme.
	 */
	public static String getAppName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
