/*
 * Static helpers that connect Swrve push handling to the game. StaticSetupGCM must run first: it
 * stores the config and sets its sender id. OnSwrveInit then installs a push listener only when
 * that config has push enabled, copying any "DeepLink" value into the shared
 * NativeBindings.deepLinkString, and hands the activity's current intent to the SDK.
 * StaticProcessIntent forwards later intents.
 */
package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.NativeBindings;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

public class AndroidSwrveGcmIntentService extends AndroidSwrveGcmIntentServiceImpl
{

	/**
	 * Stays null until StaticSetupGCM runs, and while it is null OnSwrveInit does nothing.
	 */
	private static SwrveConfig					s_SwrveConfig = null;

	public static void OnSwrveInit(Activity activity)
	{
		if (s_SwrveConfig != null && s_SwrveConfig.isPushEnabled())
		{
			// We have to listen for push notifications
			if (activity != null) {
				SwrveSDK.setPushNotificationListener(new ISwrvePushNotificationListener()
	        	{
	        	    @Override
					@SuppressWarnings("boxing")
	        	    public void onPushNotification(Bundle notif)
	        	    {
	        	    	String deepLink = notif.getString("DeepLink");
          	    		if (deepLink != null)
          	    		{
      	    				// Clears the buffer before appending, so it holds only the latest
      	    				// link; StringBuilder.delete clamps an end past the length.
      	    				NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length() + 1);
      	    				NativeBindings.deepLinkString.append(deepLink);
          	    		} 
	        	    }	    			
	        	});
				// Gives the SDK the activity's current intent once the listener is in place.
				SwrveSDK.onNewIntent(activity.getIntent());
			}
		}
	}

	public static void StaticProcessIntent(Intent intent)
	{
		SwrveSDK.onNewIntent(intent);
	}

	@SuppressWarnings("boxing")
	public static void StaticSetupGCM(Object obj)
	{
		// Throws ClassCastException if obj is not a SwrveConfig.
		s_SwrveConfig = (SwrveConfig) obj;
		s_SwrveConfig.setSenderId(HorqueGameSwitches.HORQUE_GCM_ID);
	}

	public AndroidSwrveGcmIntentService()
	{
	}

	@Override
	public void OnCreate(HorqueActivity activity)
	{
		super.OnCreate(activity);	
	}

}
