// Stand-in for the Kochava SDK's ReferralReceiver: stores the install referrer in Tracker.
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent == null ? null : intent.getStringExtra("referrer");
		if (referrer != null) Tracker.installReferrer = referrer;
	}
}
