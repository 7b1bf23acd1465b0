/*
 * Base for interstitial ad helpers: show stores an action and, according to the state reported by
 * getState, runs it before loading the ad, right after, or from the onAdClosed and onAdFailed
 * callbacks. ActivityTracker is told each time the interstitial flow finishes. One static
 * receiver, registered once until unregistered, listens for player state broadcasts and captures
 * the current audio item on the first Paused state after awaitingItem is set. currentItem,
 * awaitingItem, shown and context are static, so every helper instance shares them.
 */
package com.mivorio.dev137436.app255822;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	static AudioItem currentItem;
	static boolean awaitingItem;
	private Runnable pendingAction;
	static boolean shown;
	boolean enabled = true;
	private static AudioServiceReceiver audioReceiver;
	static Context context;
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && "com.mivorio.dev137436.app255822.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// valueOf throws if the state extra is missing or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev137436.app255822.extra.STATE"));
				switch(state) {
				case Paused:
					if(awaitingItem) {
						// Clearing the flag keeps later pauses from replacing the captured item.
						currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app255822.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	static void registerReceiver(Context context) {
		// The null check stops a second registration while one receiver is live.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app255822.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if(audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	/**
	 * Clearing after running makes the action run at most once per show, even when the before-show
	 * and failed-load paths both reach it.
	 */
	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean canShowAd(Activity activity);
	protected abstract boolean isLoaded();
	protected abstract boolean loadAd(Activity activity);
	protected abstract int getState();
	
	/**
	 * RUN_BEFORE_SHOW runs the action before loading; a load that returns false runs it at once
	 * whatever the state; RUN_AFTER_SHOW runs it right after the load request; other states leave
	 * it for the close or fail callbacks.
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		if(getState() == InterstitialState.RUN_BEFORE_SHOW) {
			runPendingAction();
			ActivityTracker.onInterstitialFinished();
		}
		boolean success = loadAd(activity);
        if(!success || getState() == InterstitialState.RUN_AFTER_SHOW) {
        	runPendingAction();
        	ActivityTracker.onInterstitialFinished();
        }
        return success;
	}

	protected void onActivityPaused(Activity activity) {}

	protected final void onAdClosed() {
    	if(getState() == InterstitialState.RUN_ON_CLOSE || getState() == InterstitialState.RUN_ON_CLOSE_OR_FAIL) {
    		// Check if there's an action to launch
    		runPendingAction();
    	}
    	ActivityTracker.onInterstitialFinished();
	}
	
	/**
	 * Only RUN_ON_CLOSE_OR_FAIL runs the action on failure; under RUN_ON_CLOSE it stays pending
	 * until the next show replaces it.
	 */
	protected final void onAdFailed() {
		if(getState() == InterstitialState.RUN_ON_CLOSE_OR_FAIL) {
	    	runPendingAction();
		}
    	ActivityTracker.onInterstitialFinished();
	}
	
}
