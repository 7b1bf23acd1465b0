/*
 * Keeps the last attached screen and its ad area in weak references, so holding them here does not
 * keep a finished screen alive. attach must run before refresh can do anything, and refresh
 * reloads the banner only while that screen is still reachable.
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Ads of the radio screen: the banner in its ad area, shown again on refresh, and the program's
 * interstitial.
 */
public final class AdManager {

	static InterstitialHelperBase interstitial;
	private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	private static WeakReference<LinearLayout> adLayoutRef = new WeakReference<LinearLayout>(null);

	public static void attach(Activity activity, LinearLayout adLayout) {
		activityRef = new WeakReference<Activity>(activity);
		adLayoutRef = new WeakReference<LinearLayout>(adLayout);
		// Created on the first attach only, so later attaches keep the same interstitial and its
		// state.
		if(interstitial == null) {
			// Runs the caller's action whether the ad closes or fails to come.
			interstitial = new InterstitialHelper(InterstitialState.RUN_ON_CLOSE_OR_FAIL);
		}
		AdHelper.showBanner(activity, adLayout, AdConfig.Placement.CONTENT);
	}

	public static void refresh() {
		Activity activity = activityRef.get();
		if(activity != null) {
			AdHelper.showBanner(activity, adLayoutRef.get(), AdConfig.Placement.CONTENT);
		}
	}
}
