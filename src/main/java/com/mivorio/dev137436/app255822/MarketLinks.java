package com.mivorio.dev137436.app255822;

import android.content.ActivityNotFoundException;
import android.content.Context;

/**
 * Store links met in web pages: market:// links and Google Play web addresses.
 */
public class MarketLinks {

	private static final String MARKET_PREFIX = "market://";
	private static final String[] STORE_PREFIXES = { "http://play.google.com/store/", "https://play.google.com/store/" };

	public static boolean isMarketUrl(String url) {
		return getSublink(url) != null;
	}

	/**
	 * Opens the store app at the link's market:// form. False when the URL is no store link or no
	 * store app takes it.
	 */
	public static boolean openMarketUrl(Context context, String url) {
		String sublink = getSublink(url);
		if (sublink == null) {
			return false;
		}
		try {
			context.startActivity(MarketUtils.viewIntent(context, MARKET_PREFIX + sublink));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the URL in an external app.
	 *
	 * @throws ActivityNotFoundException when no app takes it
	 */
	public static void openExternal(Context context, String url) {
		context.startActivity(MarketUtils.viewIntent(context, url));
	}

	/**
	 * The part after market:// or after the store address ("details?id=..." for
	 * ".../store/apps/details?id=..."); null for other URLs.
	 */
	private static String getSublink(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith(MARKET_PREFIX)) {
			return url.substring(MARKET_PREFIX.length());
		}
		for (String prefix : STORE_PREFIXES) {
			if (url.startsWith(prefix)) {
				String sublink = url.substring(prefix.length());
				// Only a leading "apps/" is dropped; other store paths are kept whole.
				return sublink.startsWith("apps/") ? sublink.substring("apps/".length()) : sublink;
			}
		}
		return null;
	}
}
