// Stand-in for the Swrve SDK's GCM push service: posts each message as a notification that reopens the app.
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public class SwrveGcmIntentService extends IntentService {
	private static int nextId = 1;

	public SwrveGcmIntentService() {
		super("SwrveGcmIntentService");
	}

	// The launch intent carries the message's extras under "notification" for SwrveSDK.onNewIntent.
	@Override
	protected void onHandleIntent(Intent gcmMessage) {
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (gcmMessage == null || open == null) return;
		Bundle extras = gcmMessage.getExtras();
		open.putExtra("notification", extras != null ? extras : new Bundle());
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int id = nextId++;
		PendingIntent content = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("swrve", "Push", NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(id, new Notification.Builder(this, "swrve")
				.setSmallIcon(getApplicationInfo().icon)
				.setContentText(gcmMessage.getStringExtra("text"))
				.setContentIntent(content)
				.setAutoCancel(true)
				.build());
	}
}
