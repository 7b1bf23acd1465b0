/*
 * Forwards a banner request to AdNetwork and turns the placement enum into its constant name, so
 * CONTENT reaches the network as the string "CONTENT".
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.dev137436.app255822.ads.AdNetwork;

/**
 * Puts the ad network's banner for a placement into a screen's ad area.
 */
public final class AdHelper {

	public static void showBanner(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
		AdNetwork.loadBanner(activity, adLayout, placement.name());
	}
}
