/*
 * Names the ad placements; AdHelper passes a placement's constant name on to the ad network.
 */
package com.mivorio.dev137436.app255822;

/**
 * Where the app shows ads.
 */
public final class AdConfig {

	public enum Placement {
		CONTENT
	}
}
