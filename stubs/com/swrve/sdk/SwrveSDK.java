// Stand-in for the Swrve SDK: events, campaigns and listeners kept in static fields; messages are plain Dialogs.
package com.swrve.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;
import com.swrve.sdk.messaging.SwrveMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwrveSDK {
	/** Host data: campaigns, event name -> custom button action of its message. */
	public static Map<String, String> campaigns = new HashMap<>();

	public static int appId;
	public static String apiKey;
	public static SwrveConfig config;
	/** The resumed activity messages are shown on; null while paused or destroyed. */
	public static Activity activity;
	public static List<String> queuedEvents = new ArrayList<>();
	public static List<String> sentEvents = new ArrayList<>();
	private static ISwrveCustomButtonListener buttonListener;
	private static ISwrvePushNotificationListener pushListener;

	public static void createInstance(Context context, int appId, String apiKey, SwrveConfig config) {
		if (appId <= 0 || apiKey == null || apiKey.isEmpty())
			throw new IllegalArgumentException("appId must be > 0 and apiKey non-empty");
		SwrveSDK.appId = appId;
		SwrveSDK.apiKey = apiKey;
		SwrveSDK.config = config;
	}

	public static void onCreate(Activity a) {
		activity = a;
	}

	public static void onResume(Activity a) {
		activity = a;
	}

	public static void onPause() {
		activity = null;
	}

	public static void onDestroy(Activity a) {
		if (activity == a) activity = null;
	}

	// Nothing is cached beyond the host's campaigns, so there is nothing to free.
	public static void onLowMemory() {
	}

	public static void setCustomButtonListener(ISwrveCustomButtonListener l) {
		buttonListener = l;
	}

	public static void setPushNotificationListener(ISwrvePushNotificationListener l) {
		pushListener = l;
	}

	public static void onNewIntent(Intent intent) {
		Bundle push = intent == null ? null : intent.getBundleExtra("notification");
		if (push != null && pushListener != null) pushListener.onPushNotification(push);
	}

	public static SwrveMessage getMessageForEvent(String event) {
		String action = campaigns.get(event);
		return action == null ? null : new SwrveMessage(event, action);
	}

	// Queues the event; a campaign on it shows its message with one custom button.
	public static void event(String name, Map<String, String> payload) {
		queuedEvents.add(name);
		final String action = campaigns.get(name);
		if (action == null || activity == null) return;
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(name);
		Button button = new Button(activity);
		button.setText(action);
		button.setOnClickListener(v -> {
			dialog.dismiss();
			if (buttonListener != null) buttonListener.onAction(action);
		});
		dialog.setContentView(button);
		dialog.show();
	}

	public static void sendQueuedEvents() {
		sentEvents.addAll(queuedEvents);
		queuedEvents.clear();
	}
}
