/*
 * Connects the Kochava tracker to the game's message bus. OnCreate stores the activity, registers
 * this object for MRB messages and configures the tracker with the app GUID. After that,
 * RespondToMessage answers requests keyed by the bundle's "what" string: a device-id request posts
 * the tracker's id back as a native result, and a consent message marks consent granted. OnDestroy
 * unregisters through the stored activity, so OnCreate has to run first.
 */
package com.privera.android.horque.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;

public class AndroidKochavaImpl implements MRBInterface
{

	private HorqueActivity												mActivity = null;

	public AndroidKochavaImpl()
	{
	}

	public String GetKochavaDeviceId()
	{
		return Tracker.getDeviceId();
	}

	public void OnBroadcastReceive(Context context, Intent intent)
	{
		// Each broadcast goes to a new ReferralReceiver, so nothing is kept between calls.
		new ReferralReceiver().onReceive(context, intent);
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);

		Tracker.configure(new Tracker.Configuration(mActivity)
				.setAppGuid(HorqueGameSwitches.HORQUE_KOCHAVA_APP_ID)
				.setLogLevel(3));
	}

	public void OnDestroy()
	{
		// Dereferences mActivity, so calling this before OnCreate throws NullPointerException.
		mActivity.UnregisterForMRBMessages(this);	
	}

	public void OnPause()
	{
	}

	public void OnResume()
	{
	}

	//  MRBInterface stuff
	@Override
	public boolean RespondToMessage(Bundle bundle)
	{
		boolean consumed = false;

		String messageType = bundle.getString("what");
		if (messageType != null)
		{
			switch (messageType)
			{
			case "KOCHAVA_GET_DEVICE_ID":
				NativeBindings.PostNativeResult(GetKochavaDeviceId());
				consumed = true;
				break;
			case "KOCHAVA_GDPR_CONSENT":
				Tracker.setConsentGranted(true);
				consumed = true;
				break;
			default:
				break;
			}
			// Logs only on the dev server; unknown types are logged too, with consumed false.
			if (NativeBindings.IsDevServer()) Log.w("AndroidKochava", "RespondToMessage: " + messageType + " consumed: " + consumed);
		}

		// False means the message was not handled here, including when "what" is absent.
		return consumed;
	}
}
