/*
 * Tests when InterstitialHelperBase.show runs the caller's action relative to loading and closing
 * the ad. Both the action and each load append to the events list, so the order of entries is the
 * order of calls. loadingAd() builds a helper whose ad can always show and is always loaded; only
 * getState() varies, and it selects the timing. A separate test covers the app's configured
 * interstitial through AdManager.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** When show() runs the caller's action. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final List<String> events = new ArrayList<>();
    /**
     * Each run of the action appends "action" to events.
     */
    private final Runnable action = () -> events.add("action");

    /** A network whose ad loads, so the close and fail timings can be seen. */
    private InterstitialHelperBase loadingAd(final int state) {
        return new InterstitialHelperBase() {
            protected boolean canShowAd(Activity activity) { return true; }
            protected boolean isLoaded() { return true; }
            // List.add always returns true, so loadAd records "load" and reports success.
            protected boolean loadAd(Activity activity) { return events.add("load"); }
            protected int getState() { return state; }
        };
    }

    @Test
    public void programsInterstitialHasNoAdSoActionRunsAtOnceAndTrackerIsTold() {
        LinearLayout adArea = new LinearLayout(activity);
        // Attaches the app's ads to a fresh layout, which must stay without children.
        AdManager.attach(activity, adArea);
        // Reset to 0 so that the later check can only pass if show() set it.
        ActivityTracker.lastInterstitialFinished = 0;
        assertFalse(AdManager.interstitial.show(activity, action));
        assertEquals(Arrays.asList("action"), events);
        // A positive value shows the tracker recorded a finished interstitial.
        assertTrue(ActivityTracker.lastInterstitialFinished > 0);
        assertEquals(0, adArea.getChildCount());
    }

    @Test
    public void beforeAndAfterShow() {
        // RUN_BEFORE_SHOW runs the action before the ad loads; RUN_AFTER_SHOW runs it after.
        loadingAd(InterstitialState.RUN_BEFORE_SHOW).show(activity, action);
        assertEquals(Arrays.asList("action", "load"), events);
        events.clear();
        loadingAd(InterstitialState.RUN_AFTER_SHOW).show(activity, action);
        assertEquals(Arrays.asList("load", "action"), events);
    }

    @Test
    public void onCloseWaitsForCloseNotFailure() {
        InterstitialHelperBase helper = loadingAd(InterstitialState.RUN_ON_CLOSE);
        helper.show(activity, action);
        // With RUN_ON_CLOSE, a failed ad does not run the action; only the close that follows
        // does.
        helper.onAdFailed();
        assertEquals(Arrays.asList("load"), events);
        helper.onAdClosed();
        assertEquals(Arrays.asList("load", "action"), events);
    }

    @Test
    public void onCloseOrFailRunsOnceOnFailure() {
        InterstitialHelperBase helper = loadingAd(InterstitialState.RUN_ON_CLOSE_OR_FAIL);
        helper.show(activity, action);
        assertEquals(Arrays.asList("load"), events);
        // With RUN_ON_CLOSE_OR_FAIL, the failure runs the action and the later close does not run
        // it a second time.
        helper.onAdFailed();
        helper.onAdClosed();
        assertEquals(Arrays.asList("load", "action"), events);
    }
}
