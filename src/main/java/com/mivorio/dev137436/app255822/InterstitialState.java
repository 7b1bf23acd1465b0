/*
 * Int codes for when the caller's action runs relative to an interstitial: before or after
 * showing, on close, or on close or failure.
 */
package com.mivorio.dev137436.app255822;

/**
 * When InterstitialHelperBase.show runs the caller's action, as its getState() returns it.
 */
public final class InterstitialState {
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_CLOSE = 2;
	public static final int RUN_ON_CLOSE_OR_FAIL = 3;
}
