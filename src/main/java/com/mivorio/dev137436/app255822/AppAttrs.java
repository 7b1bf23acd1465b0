package com.mivorio.dev137436.app255822;

/**
 * Attribute sets of the app's custom views (declared in res/values/attrs.xml), in the order the
 * views read them by index.
 */
public final class AppAttrs {

	public static final class Styleable {
		public static final int[] SlidingPanel = { R.attr.animationDuration };
		public static final int[] TintableImageView = { R.attr.tint };
		public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
	}
}
