/*
 * Records in a static, package-visible field the wall-clock time in milliseconds at which the last
 * interstitial finished.
 */
package com.mivorio.dev137436.app255822;

/**
 * Follows the app's screens around interstitials.
 */
public final class ActivityTracker {

	/** System.currentTimeMillis() when the last interstitial finished, 0 before any. */
	static long lastInterstitialFinished;

	public static void onInterstitialFinished() {
		lastInterstitialFinished = System.currentTimeMillis();
	}
}
