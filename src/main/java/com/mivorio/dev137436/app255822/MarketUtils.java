/*
 * Answers which store the build targets and opens links with VIEW intents, falling back to a
 * second URL and then to a toast. The store queries return constants, and viewIntent is shared
 * with MarketLinks so both add the same task flag.
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The app store this build links to. It is a plain Google Play build: no Amazon store, no custom
 * market, so store links take the market:// form with the Play web address as fallback.
 */
public class MarketUtils {

	public static boolean isAmazonMarket() {
		return false;
	}

	/** The Amazon app id for a sublink; this build has none, so it is empty. */
	public static String getAmazonAppId(String sublink) {
		return "";
	}

	public static boolean hasCustomMarket() {
		return false;
	}

	/** The custom market's link for a sublink; this build has no custom market, so it is empty. */
	public static String getCustomMarketLink(Context context, String sublink) {
		return "";
	}

	/**
	 * Opens url in the app that views it; when no app takes it, opens fallbackUrl instead, and when
	 * none takes that either, shows unable_to_open_market_link.
	 */
	public static void openLink(Context context, String url, String fallbackUrl) {
		// Each attempt catches only ActivityNotFoundException, so the fallback runs only when no
		// app claims the first URL.
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, fallbackUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** A VIEW intent for url, in a new task when the context is not an activity. */
	static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-activity context, such as a service or the
			// application, needs a new task or the platform refuses the start.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
