/*
 * Stand-in for the ad network, which is not part of this build: it never has an ad. Banner areas
 * stay empty and every interstitial load fails.
 */
package com.mivorio.dev137436.app255822.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdNetwork {

	private AdNetwork() {}

	/**
	 * Would put the placement's banner into adLayout; there never is one, so nothing is added.
	 */
	public static void loadBanner(Activity activity, LinearLayout adLayout, String placement) {
	}

	/**
	 * Would load an interstitial; there never is one, so the load fails.
	 */
	public static boolean loadInterstitial(Activity activity) {
		return false;
	}
}
