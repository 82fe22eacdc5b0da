/*
 * Drives the Swrve SDK for in-app ads from MRB messages. OnCreate stores the activity and
 * registers for messages. INIT_SWRVE_SDK then runs InitSDK, which builds the config, sets up push
 * through AndroidSwrveGcmIntentService and creates the SDK; mSDKReady gates every later lifecycle
 * forward. IS_SWRVE_AD_AVAILABLE looks up a message for an ad zone's event name and caches it, and
 * SHOW_SWRVE_AD removes the cached message and fires the event that displays it. Button presses
 * inside a message report a dismissal and the custom action back to native code.
 */
package com.privera.android.horque.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;
import com.swrve.sdk.messaging.SwrveMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


public class AndroidSwrveImpl implements MRBInterface
{
	private HorqueActivity								mActivity = null;
	/**
	 * Set only at the end of InitSDK and cleared in OnDestroy; the lifecycle forwards skip the SDK
	 * while it is false.
	 */
	private boolean										mSDKReady = false;
	/**
	 * Keyed by lowercased event name; an entry means a message was found and has not been shown
	 * yet.
	 */
	private Map<String, SwrveMessage>					mSwrveMessageMap = new HashMap<>();

	/**
	 * For example, "Shop" becomes "client.adzone.shop"; lowercasing is the same in every locale.
	 */
	private String buildEventName(String adZoneName)
	{
		return ("Client.AdZone." + adZoneName).toLowerCase(Locale.ROOT);
	}

	public void InitSDK(String userId)
	{
		SwrveConfig config = new SwrveConfig();

		// Once ready, later calls do nothing, so the user id from the first successful call stays
		// in effect.
		if (!mSDKReady)
		{
			// Disable sessions
			config.setNewSessionInterval(Long.MAX_VALUE);

			// Enable Talk
			config.setTalkEnabled(true);

			// Setup GCM with Swrve using the config
			AndroidSwrveGcmIntentService.StaticSetupGCM(config);

			// Swrve appId and key.
			String appId;
			String key;
			// Uses sandbox credentials on the dev server and production credentials otherwise.
			if( NativeBindings.IsDevServer() )
			{
				appId = HorqueGameSwitches.HORQUE_SWRVE_APPID_SANDBOX;
				key = HorqueGameSwitches.HORQUE_SWRVE_API_KEY_SANDBOX;
			}
			else
			{
				appId = HorqueGameSwitches.HORQUE_SWRVE_APPID_PROD;
				key = HorqueGameSwitches.HORQUE_SWRVE_API_KEY_PROD;
			}

			// appId must be a decimal integer string. Otherwise NumberFormatException escapes
			// before createInstance, and mSDKReady stays false.
			int appIdInt = Integer.parseInt(appId);

			// Set an id for the user
			config.setUserId(userId);

			// A rejected argument is only logged; setup continues and mSDKReady still becomes
			// true.
			try
			{
				// Init Swrve SDK
				SwrveSDK.createInstance(mActivity, appIdInt, key, config);
			}
			catch (IllegalArgumentException e)
			{
				Log.e(">>>SWRVE INIT","Could not initialize the Swrve SDK!", e);
			}
	    SwrveSDK.onCreate(mActivity);

			SwrveSDK.setCustomButtonListener(new ISwrveCustomButtonListener()
			{
			    @Override
			    public void onAction(String action)
			    {
			    	Log.d("Horque","<<< SWRVE >>> onAction ");
			    	// Every custom button press sends two messages in order: the dismissal first,
			    	// then the action string.
			    	NativeBindings.SendNativeMessage("SWRVE_AD_DISMISSED");
          Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.CustomAction " + action);
	    			NativeBindings.SendNativeMessage("SWRVE_CUSTOM_ACTION", action);
			    }}
			);
			
			// Relies on StaticSetupGCM having stored this config above; otherwise no push listener
			// is installed.
			AndroidSwrveGcmIntentService.OnSwrveInit(mActivity);

			mSDKReady = true;
		}
	}
	
	public boolean IsAdAvailable(String adZoneName)
	{
		boolean isAvailable = false;
		String eventName = buildEventName(adZoneName);
		
		// A cached message answers true without asking the SDK again.
		if( mSwrveMessageMap.containsKey(eventName) )
		{
			isAvailable = true;
		}
		else
		{
			SwrveMessage message = SwrveSDK.getMessageForEvent( eventName );
			isAvailable = (message != null);
			if( isAvailable )
			{
				mSwrveMessageMap.put(eventName, message);
			}
			else
			{
				// With no message, the event is still queued and flushed at once; the map is left
				// unchanged, so the next check asks the SDK again.
				SwrveSDK.event( eventName, null);
			  SwrveSDK.sendQueuedEvents();
			}
		}
		
		return isAvailable;
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
	}

	public void OnDestroy()
	{
		// Unregisters even if the SDK was never initialised.
		mActivity.UnregisterForMRBMessages(this);
		if( mSDKReady ) 
		{
		
		SwrveSDK.onDestroy(mActivity);
			// Reset so a later InitSDK would create the SDK again.
			mSDKReady = false;
		}
	}

	public void OnLowMemory()
	{
		if( mSDKReady ) SwrveSDK.onLowMemory();		
	}

	public void OnNewIntent(Intent intent)
	{
		if( mSDKReady )
		{
			// Intents are forwarded only after init.
			AndroidSwrveGcmIntentService.StaticProcessIntent(intent);
		}
	}

	public void OnPause()
	{
		if( mSDKReady ) SwrveSDK.onPause();
	}

	public void OnResume()
	{
		if( mSDKReady ) SwrveSDK.onResume(mActivity);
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
                case "IS_SWRVE_AD_AVAILABLE":
                    // A missing arg0 arrives as null, and buildEventName turns it into
                    // "client.adzone.null".
                    NativeBindings.PostNativeResult( IsAdAvailable( bundle.getString("arg0") ) );
                    consumed = true;
                    break;
                case "INIT_SWRVE_SDK":
                    InitSDK(bundle.getString("arg0"));
                    consumed = true;
                    break;
                case "SHOW_SWRVE_AD":
                    ShowAd(bundle.getString("arg0"));
                    consumed = true;
                    break;
                default:
                    break;
            }
		}

		return consumed;
	}
	
	public void ShowAd(String adZoneName)
	{
		String eventName = buildEventName(adZoneName);
		// Removing the entry makes each cached message good for one show. For example,
		// IsAdAvailable("Shop") caches "client.adzone.shop", the first ShowAd("Shop") fires it,
		// and a second one fails until availability is checked again.
		SwrveMessage message = mSwrveMessageMap.remove( eventName );
		if( message != null )
		{
  		// Firing the event is what displays the message; the SwrveMessage object is used only for
  		// the null check.
  		SwrveSDK.event( eventName, null);
  		SwrveSDK.sendQueuedEvents();
  	}
  	else
  	{
  		// Sent when no message was cached for this zone by IsAdAvailable.
  		NativeBindings.SendNativeMessage( "SWRVE_AD_FAIL" );
  	}
	}

    protected int previousOrientation;
    /**
     * Stores the default display's Display.getRotation() value; on failure the exception is logged
     * and the previous value is kept.
     */
    protected void saveCurrentOrientation(final Context context){
 	     if (context != null){
	            try {
	            	previousOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	            } catch (Exception e) {
	            	Log.e("Horque", "Could not obtain device orientation", e);
	            }
  	     }
    }
}
