/*
 * Interstitial whose loaded flag is the result of the last AdNetwork.loadInterstitial call; an ad
 * can be shown only while both the base's enabled flag and that flag are set.
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;

import com.mivorio.dev137436.app255822.ads.AdNetwork;

/**
 * The program's interstitial, loaded from the ad network (whose stand-in never has an ad).
 */
public class InterstitialHelper extends InterstitialHelperBase {
	/**
	 * One of the InterstitialState codes, handed to the base unchanged through getState.
	 */
	private final int state;
	private boolean loaded;

	public InterstitialHelper(int state) {
		this.state = state;
	}

	@Override
	protected boolean canShowAd(Activity activity) {
		return enabled && isLoaded();
	}

	@Override
	protected boolean isLoaded() {
		return loaded;
	}

	@Override
	protected boolean loadAd(Activity activity) {
		loaded = AdNetwork.loadInterstitial(activity);
		return loaded;
	}

	@Override
	protected int getState() {
		return state;
	}
}
