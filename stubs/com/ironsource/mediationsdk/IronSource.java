// Stand-in for the IronSource SDK: ad state kept in static fields, fill comes from host data, callbacks are direct.
package com.ironsource.mediationsdk;

import android.app.Activity;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class IronSource {
	public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

	/** Host data: rewarded videos the network can fill, whether an interstitial can fill, capped placements. */
	public static int rewardedVideoFill;
	public static boolean interstitialFill;
	public static Set<String> cappedPlacements = new HashSet<>();

	public static String appKey, userId;
	public static boolean consent, paused, interstitialReady;
	public static Set<AD_UNIT> adUnits = EnumSet.noneOf(AD_UNIT.class);
	private static RewardedVideoListener rvListener;
	private static InterstitialListener isListener;

	public static void setRewardedVideoListener(RewardedVideoListener l) {
		rvListener = l;
	}

	public static void setInterstitialListener(InterstitialListener l) {
		isListener = l;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void setConsent(boolean granted) {
		consent = granted;
	}

	public static void init(Activity activity, String key, AD_UNIT... units) {
		appKey = key;
		adUnits.addAll(Arrays.asList(units));
		if (adUnits.contains(AD_UNIT.REWARDED_VIDEO) && rvListener != null)
			rvListener.onRewardedVideoAvailabilityChanged(isRewardedVideoAvailable());
	}

	public static void onPause(Activity activity) {
		paused = true;
	}

	public static void onResume(Activity activity) {
		paused = false;
	}

	public static boolean isRewardedVideoPlacementCapped(String placement) {
		return cappedPlacements.contains(placement);
	}

	public static boolean isRewardedVideoAvailable() {
		return adUnits.contains(AD_UNIT.REWARDED_VIDEO) && rewardedVideoFill > 0;
	}

	// Plays one filled video through; the reward is 1 "reward" for the placement shown.
	public static void showRewardedVideo(String placement) {
		if (!isRewardedVideoAvailable()) {
			rvListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
			return;
		}
		rvListener.onRewardedVideoAdOpened();
		rvListener.onRewardedVideoAdStarted();
		rvListener.onRewardedVideoAdEnded();
		// This stub always delivers the reward before the close, while the IronSource SDK
		// documents that onRewardedVideoAdRewarded and onRewardedVideoAdClosed can arrive in
		// either order.
		rvListener.onRewardedVideoAdRewarded(new Placement(placement, "reward", 1));
		rvListener.onRewardedVideoAdClosed();
		rewardedVideoFill--;
		if (!isRewardedVideoAvailable()) rvListener.onRewardedVideoAvailabilityChanged(false);
	}

	public static boolean isInterstitialReady() {
		return interstitialReady;
	}

	public static void loadInterstitial() {
		if (adUnits.contains(AD_UNIT.INTERSTITIAL) && interstitialFill) {
			interstitialReady = true;
			isListener.onInterstitialAdReady();
		} else {
			isListener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
		}
	}

	// A capped placement fails the show and keeps the loaded interstitial.
	public static void showInterstitial(String placement) {
		if (!interstitialReady || cappedPlacements.contains(placement)) {
			isListener.onInterstitialAdShowFailed(new IronSourceError(509, interstitialReady ? "Placement capped" : "Interstitial not loaded"));
			return;
		}
		isListener.onInterstitialAdOpened();
		isListener.onInterstitialAdShowSucceeded();
		interstitialReady = false;
		isListener.onInterstitialAdClosed();
	}
}
