/*
 * Wraps the IronSource mediation SDK for rewarded videos and interstitials and relays their state
 * to native code. OnCreate stores the activity and registers for MRB messages. A later
 * SUPERSONIC_INIT message calls Init, which registers this object as both listeners and starts the
 * SDK; if OnCreate has not run, Init returns without doing anything. Other messages either post a
 * synchronous answer through PostNativeResult or send an asynchronous native message, and the
 * listener callbacks send more messages as the SDK reports loads, shows and closes. mUserID also
 * serves as the guard against repeated initialisation.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class AndroidSupersonicImpl implements MRBInterface, RewardedVideoListener, InterstitialListener {

	private final String				LOG_TAG     = "HHSUPERSONIC";
	/**
	 * False, so LogD never writes anything; LogE and LogW always write.
	 */
	private final boolean				LOG_DEBUG	= false;
	
	private HorqueActivity              mActivity = null;
	
	/**
	 * Holds the user id from the last Init that got past the activity check; a repeat Init with
	 * that same id returns early.
	 */
	private String						mUserID = "";	

	private void LogD( String msg ) {
		if (LOG_DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	private void LogE( String msg ) {
		Log.e(LOG_TAG, msg);
	}
    
    private void LogW( String msg ) {
        Log.w(LOG_TAG, msg);
    }
	 
	public void Init(String userID) {		
		LogD("AndroidSupersonic.Init()");
		String appKey;

		if (mUserID.equals(userID)) {
			LogD("Already initialized");
			return;
		}
		
		if( NativeBindings.IsDevServer() ) {
			appKey = HorqueGameSwitches.HORQUE_SUPERSONIC_APPKEY_DEV;
		} else {
			appKey = HorqueGameSwitches.HORQUE_SUPERSONIC_APPKEY_PROD;
		}
		
		// mUserID is assigned only after this check, so a failed Init can be retried with the same
		// id once OnCreate has run.
		if(mActivity == null) {
			LogD("AndroidSupersonic.Init() - FAILED mActivity == null");
			return;
		}

		// Both listeners are registered before init is called, so this object is in place when the
		// SDK starts reporting.
		IronSource.setRewardedVideoListener(this);
		IronSource.setInterstitialListener(this);	
		mUserID = userID;
		IronSource.setUserId(mUserID);
		
		// Consent is always reported to IronSource as granted.
		IronSource.setConsent(true);

		// Starts both ad units with the dev or prod key chosen above.
		IronSource.init(mActivity, appKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
		LogD("AndroidSupersonic.OnCreate()");
        mActivity = activity;
        mActivity.RegisterForMRBMessages(this);
	}

	public void OnPause() {
		IronSource.onPause(mActivity);
	}

	public void OnResume() {
		IronSource.onResume(mActivity);
	}

	//  MRBInterface stuff
	@Override
	public boolean RespondToMessage(Bundle bundle)
	{
		boolean consumed = false;

		String messageType = bundle.getString("what");
		if (messageType != null)
		{
            switch (messageType) {
			case "SUPERSONIC_INIT":
				LogD("Init");
				Init( bundle.getString("arg0") );
				consumed = true;
				break;
			case "SUPERSONIC_CACHE_VIDEO": {
				String placementName = bundle.getString("arg0");
				LogD("Cache Video: " + placementName);

				// A capped placement reports failure before availability is checked, even if a
				// video is ready.
				if(IronSource.isRewardedVideoPlacementCapped(placementName)) {
					LogW("Cache FAILED - CAPPED");
					NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHE_FAILED");					
				} else {
					// No load is started here, so the answer reflects current availability only;
					// onRewardedVideoAvailabilityChanged can still send SUPERSONIC_VIDEO_CACHED
					// later.
					if(IronSource.isRewardedVideoAvailable()) {					
						LogD("Video Cached");
						NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHED");
					}
					else {
						LogW("Cache FAILED - No Video");
						NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHE_FAILED");
					}					
				}
				
				consumed = true;
				break;
			}
			case "SUPERSONIC_IS_CACHING_VIDEO":
				LogD("Is Caching Video : always false");
				// Caching is not tracked, so this always answers false; availability reaches
				// native code through the cached and available messages instead.
				NativeBindings.PostNativeResult(false);			
				consumed = true;
				break;
			case "SUPERSONIC_IS_VIDEO_AVAILABLE": {
				LogD("Is Video Available");
				boolean isReady = IronSource.isRewardedVideoAvailable();
				LogD("Available: " + isReady);
				NativeBindings.PostNativeResult(isReady);			
				consumed = true;
				break;
			}			
			case "SUPERSONIC_SHOW_VIDEO": {
				String placementName = bundle.getString("arg0");
				LogD("Show Video: " + placementName);

				// If the video is shown, the outcome arrives through the rewarded-video callbacks;
				// otherwise native code gets SUPERSONIC_VIDEO_ERROR at once.
				if(IronSource.isRewardedVideoAvailable()) {					
					IronSource.showRewardedVideo(placementName);					
				}
				else {
					LogE("Tried to show Video when not available!");
					NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ERROR");
				}				
				
				consumed = true;
				break;
			}
			case "SUPERSONIC_IS_INTERSTITIAL_AVAILABLE": {
				LogD("Is Interstitial Available");
				boolean isReady = IronSource.isInterstitialReady();
				LogD("Available: " + isReady);
				NativeBindings.PostNativeResult(isReady);			
				consumed = true;
				break;
			}
			case "SUPERSONIC_SHOW_INTERSTITIAL": {
				String placementName = bundle.getString("arg0");
				LogD("Show Interstitial: " + placementName);

				if(IronSource.isInterstitialReady()) {
					IronSource.showInterstitial(placementName);					
				}
				else {
					LogE("Tried to show Interstitial when not available!");
					// Sends CLOSED rather than an error, so native code handles an unavailable
					// interstitial the same way as one that was shown and dismissed.
					NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
				}				

				consumed = true;
				break;
			}
			case "SUPERSONIC_LOAD_INTERSTITIAL":
				LogD("Load Interstitial");
				// The result arrives later through onInterstitialAdReady or
				// onInterstitialAdLoadFailed.
				IronSource.loadInterstitial();
				consumed = true;
				break;
			case "SUPERSONIC_GDPR_CONSENT":
				LogD("GDPR_CONSENT");
				IronSource.setConsent(true);
				consumed = true;
				break;
			default:
				break;
			}
			if (NativeBindings.IsDevServer())
				Log.w("AndroidSupersonic", "RespondToMessage: " + messageType + " consumed: " + consumed);
		}

		return consumed;
	}
	
	/*--- InterstitialListener ---*/
	
	/**
	 * Invoked when Interstitial Ad is ready to be shown after load function.
	 */
	@Override  
	public void onInterstitialAdReady() {
		LogD("onInterstitialReady");
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_LOADED");
	}
	
	/**
	 * Invoked when the Interstitial AdLoadFailed
	 * description - AdLoad Error
	 * @param error
	 */
	@Override
	public void onInterstitialAdLoadFailed(IronSourceError error) {
		  LogE("onInterstitialLoadFailed: " + error);
          // Native code learns of the failure only through this message; the error detail is
          // logged, not passed on.
          NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_LOAD_FAILED");
	}

	@Override
	public void onInterstitialAdClicked() {
		LogD("onInterstitialAdClicked");
    }
	
	/* Invoked when the interstitial ad closed. */
	@Override  
	public void onInterstitialAdClosed(){
		LogD("onInterstitialAdClosed");
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
	}

	@Override
	public void onInterstitialAdOpened() {
		LogD("onInterstitialAdOpened");
    }

	@Override
	public void onInterstitialAdShowSucceeded() {
		LogD("onInterstitialAdShowSucceeded");
	}
	
	/**
	 *
	 * The method will be called once show interstitial failed
	 * @param error
	 */
	@Override
	public void onInterstitialAdShowFailed(IronSourceError error) {
		// Reports CLOSED, as a show when not available does, so native code carries on.
		LogE("onInterstitialAdShowFailed: " + error);
		NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
	}
	
	/*----RewardedVideoListener----*/
			
	public void onRewardedVideoAdOpened() {
		LogD("onRewardedVideoAdOpened");
		// Opening the video is reported as the start of the video.
		NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_BEGIN");
	}
	
	public void onRewardedVideoAdClosed() {
		LogD("onRewardedVideoAdClosed");
		// Sent on close whether or not a reward was granted, because the reward callback only
		// logs.
		NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_FINISHED");
	}

	@Override
	public void onRewardedVideoAvailabilityChanged(boolean available) {				
		LogD("onVideoAvailabilityChanged: " + available);
		
	    // Only a change to available is forwarded; losing availability sends nothing.
	    if(available) {
	    	LogD("Video Cached");
			NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHED");
	    }
	}

	@Override
	public void onRewardedVideoAdStarted() {
		LogD("onVideoStart");
	}

	@Override
	public void onRewardedVideoAdEnded() {
		LogD("onVideoEnd");		
	}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement) {
		// The reward is only logged; no native message carries it.
		LogD("onRewardedVideoAdRewarded: " + placement);		
	}

	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError error) {
		LogE("onRewardedVideoShowFail: " + error);
		// Same message as a show attempted while no video is available.
		NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ERROR");		
	}

	@Override
	public void onRewardedVideoAdClicked(Placement placement) {	
		LogD("onRewardedVideoAdClicked");		
	}
}
