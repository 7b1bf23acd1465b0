/*
 * Passes a stopped activity on to InterstitialHelperBase.unregisterReceiver and keeps no state of
 * its own.
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;

/**
 * Releases the receivers registered for the app's screens once a screen stops.
 */
public final class ReceiverHelper {

	public static void onActivityStopped(Activity activity) {
		InterstitialHelperBase.unregisterReceiver(activity);
	}
}
