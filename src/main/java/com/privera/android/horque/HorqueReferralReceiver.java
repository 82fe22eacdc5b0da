/*
 * Each INSTALL_REFERRER broadcast goes to a new AndroidKochavaImpl, not the activity's instance,
 * so it does not depend on HorqueActivity having been created.
 */
package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privera.android.horque.thirdparty.AndroidKochavaImpl;

/**
 * Receives Play's com.android.vending.INSTALL_REFERRER broadcast and hands it to Kochava.
 */
public class HorqueReferralReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		new AndroidKochavaImpl().OnBroadcastReceive(context, intent);
	}
}
