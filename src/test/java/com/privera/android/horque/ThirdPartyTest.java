/*
 * Drives the third-party integrations through native commands and checks the static fields of
 * Core, Support, Kiip, Tracker, IronSource and SwrveSDK against values from HorqueGameSwitches.
 * Those fields outlive each test, so beforeStart resets them before the activity starts. Dialogs
 * are found through ShadowDialog after the main looper idles, and they are clicked through the
 * first child of their content view. Replies come back through the base class's waitFor and
 * queuedNames.
 */
package com.privera.android.horque;

import static com.privera.android.horque.HorqueGameSwitches.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.ironsource.mediationsdk.IronSource;
import com.kochava.base.Tracker;
import com.privera.android.horque.thirdparty.AndroidSwrveGcmIntentService;
import com.swrve.sdk.SwrveSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.kiip.sdk.Kiip;

public class ThirdPartyTest extends HorqueTestBase
{
	@Override
	protected void beforeStart()
	{
		Support.notificationCount = 0;
		Kiip.rewards.clear();
		Tracker.appGuid = Tracker.installReferrer = null;
		Tracker.consentGranted = false;
		IronSource.appKey = IronSource.userId = null;
		IronSource.adUnits.clear();
		IronSource.cappedPlacements.clear();
		IronSource.rewardedVideoFill = 0;
		IronSource.interstitialFill = IronSource.interstitialReady = IronSource.consent = IronSource.paused = false;
		SwrveSDK.campaigns.clear();
		SwrveSDK.sentEvents.clear();
		SwrveSDK.queuedEvents.clear();
		SwrveSDK.appId = 0;
		SwrveSDK.config = null;
		// Empties the deep-link buffer in place, so the push test reads only what this start
		// writes.
		NativeBindings.deepLinkString.setLength(0);
	}

	private Dialog shown()
	{
		// Idles so a show call posted to the main thread has run before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	private void click(Dialog d)
	{
		((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void helpshiftShowsSupportWithBatchConfig()
	{
		// Startup already initialised Core with the switches' key, domain and app id.
		assertEquals(Arrays.asList(HORQUE_HELPSHIFT_API_KEY, HORQUE_HELPSHIFT_DOMAIN, HORQUE_HELPSHIFT_APP_ID),
				Arrays.asList(Core.apiKey, Core.domain, Core.appId));
		assertEquals(R.drawable.notification, Core.config.get("notificationIcon"));
		// Custom data collected between INIT and END is applied when the conversation is shown:
		// fields and tags go into hs-custom-metadata, "hide" becomes AFTER_VIEWING_FAQS, and a
		// prefill text is set.
		send("HELPSHIFT_INIT_CUSTOM_DATA");
		send("HELPSHIFT_SET_CUSTOM_DATA", "level", "7");
		send("HELPSHIFT_SET_CUSTOM_TAG", "vip");
		send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "hide");
		send("HELPSHIFT_END_CUSTOM_DATA");
		send("HELPSHIFT_SHOW_CONVERSATION");
		Dialog d = shown();
		Map<String, Object> meta = (Map<String, Object>) Support.shownConfig.get("hs-custom-metadata");
		assertEquals("7", meta.get("level"));
		assertArrayEquals(new String[] {"vip"}, (String[]) meta.get("hs-tags"));
		assertEquals(Support.EnableContactUs.AFTER_VIEWING_FAQS, Support.shownConfig.get("enableContactUs"));
		assertNotNull(Support.shownConfig.get("conversationPrefillText"));
		// Closing the dialog sends HELPSHIFT_SESSION_ENDED.
		d.dismiss();
		waitFor("HELPSHIFT_SESSION_ENDED");
		Support.notificationCount = 3;
		// The count is read synchronously from Support.notificationCount.
		assertEquals(3, send("HELPSHIFT_GET_NOTIFICATION_COUNT"));
	}

	@Test
	public void helpshiftFaqAndContactUs()
	{
		send("HELPSHIFT_INIT_CUSTOM_DATA");
		send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "show");
		send("HELPSHIFT_END_CUSTOM_DATA");
		send("HELPSHIFT_SHOW_FAQ");
		shown().cancel();
		waitFor("HELPSHIFT_SESSION_ENDED");
		// "show" maps to ALWAYS, and the FAQ screen sets no prefill text.
		assertEquals(Support.EnableContactUs.ALWAYS, Support.shownConfig.get("enableContactUs"));
		assertNull(Support.shownConfig.get("conversationPrefillText"));
	}

	@Test
	public void kiipRewardShowsPoptartAndPays()
	{
		// The activity started a Kiip session with the switches' key and secret.
		assertEquals(HORQUE_KIIP_KEY, Kiip.instance.appKey);
		assertEquals(HORQUE_KIIP_SECRET, Kiip.instance.appSecret);
		assertTrue(Kiip.instance.sessionRunning);
		Kiip.rewards.put(HORQUE_KIIP_MOMENT_ID, new SimpleEntry<>("coins", 5));
		// Sets the user id, then reports true because a reward exists for the moment.
		send("INVOKE_KIIP_REWARD", "alice");
		assertEquals("alice", Kiip.instance.userId);
		assertArrayEquals(new Object[] {"KIIP_MOMENT_ONFINISHED", true}, waitFor("KIIP_MOMENT_ONFINISHED"));
		// Clicking the popup pays the reward: slots 2 to 4 hold amount 5, currency "coins" and the
		// moment id, and slot 1 must be present.
		click(shown());
		Object[] r = waitFor("KIIP_CURRENCY_REWARD_RECEIVED");
		assertEquals(Arrays.asList(5, "coins", HORQUE_KIIP_MOMENT_ID), Arrays.asList(r[2], r[3], r[4]));
		assertNotNull(r[1]);
		waitFor("KIIP_MOMENT_DISMISSED");
		// Stopping the activity ends the session.
		mController.pause().stop();
		assertFalse(Kiip.instance.sessionRunning);
	}

	@Test
	public void kiipMomentWithoutPoptartOrSessionIsFalse()
	{
		// With no reward the moment finishes false; after stop it is false even with a reward
		// registered.
		send("INVOKE_KIIP_REWARD", "bob");
		assertArrayEquals(new Object[] {"KIIP_MOMENT_ONFINISHED", false}, waitFor("KIIP_MOMENT_ONFINISHED"));
		Kiip.rewards.put(HORQUE_KIIP_MOMENT_ID, new SimpleEntry<>("coins", 5));
		mController.pause().stop();
		send("INVOKE_KIIP_REWARD", "bob");
		assertArrayEquals(new Object[] {"KIIP_MOMENT_ONFINISHED", false}, waitFor("KIIP_MOMENT_ONFINISHED"));
	}

	@Test
	public void kochavaTracksDeviceConsentAndReferrer()
	{
		assertEquals(HORQUE_KOCHAVA_APP_ID, Tracker.appGuid);
		// The device id is answered synchronously from Tracker.
		assertEquals(Tracker.deviceId, send("KOCHAVA_GET_DEVICE_ID"));
		assertFalse(Tracker.deviceId.isEmpty());
		send("KOCHAVA_GDPR_CONSENT");
		assertTrue(Tracker.consentGranted);
		// The referrer broadcast reaches Tracker only after the main looper runs its receiver.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=t"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=t", Tracker.installReferrer);
	}

	@Test
	public void supersonicInitsOncePerUserAndPlaysVideo()
	{
		// A fill of 1 makes a rewarded video available, so init itself reports VIDEO_CACHED.
		IronSource.rewardedVideoFill = 1;
		send("SUPERSONIC_INIT", "u1");
		assertEquals(Arrays.asList(HORQUE_SUPERSONIC_APPKEY_DEV, "u1"), Arrays.asList(IronSource.appKey, IronSource.userId));
		assertTrue(IronSource.adUnits.containsAll(Arrays.asList(IronSource.AD_UNIT.values())));
		// A second init for the same user does nothing, which the still-null appKey shows.
		IronSource.appKey = null;
		send("SUPERSONIC_INIT", "u1");
		assertNull(IronSource.appKey);
		send("SUPERSONIC_GDPR_CONSENT");
		assertTrue(IronSource.consent);
		send("SUPERSONIC_CACHE_VIDEO", "p");
		// One VIDEO_CACHED comes from init and one from this cache call.
		assertEquals(Arrays.asList("SUPERSONIC_VIDEO_CACHED", "SUPERSONIC_VIDEO_CACHED"), queuedNames());
		assertEquals(false, send("SUPERSONIC_IS_CACHING_VIDEO"));
		assertEquals(true, send("SUPERSONIC_IS_VIDEO_AVAILABLE"));
		send("SUPERSONIC_SHOW_VIDEO", "p");
		assertTrue(queuedNames().containsAll(Arrays.asList("SUPERSONIC_VIDEO_BEGIN", "SUPERSONIC_VIDEO_FINISHED")));
		// Pause and resume of the activity are forwarded to IronSource.
		mController.pause();
		assertTrue(IronSource.paused);
		mController.resume();
		assertFalse(IronSource.paused);
	}

	@Test
	public void supersonicVideoFailures()
	{
		IronSource.rewardedVideoFill = 1;
		// A capped placement fails to cache even when fill is available.
		IronSource.cappedPlacements.add("capped");
		send("SUPERSONIC_INIT", "u2");
		waitFor("SUPERSONIC_VIDEO_CACHED");
		send("SUPERSONIC_CACHE_VIDEO", "capped");
		waitFor("SUPERSONIC_VIDEO_CACHE_FAILED");
		IronSource.rewardedVideoFill = 0;
		assertEquals(false, send("SUPERSONIC_IS_VIDEO_AVAILABLE"));
		send("SUPERSONIC_CACHE_VIDEO", "p");
		waitFor("SUPERSONIC_VIDEO_CACHE_FAILED");
		send("SUPERSONIC_SHOW_VIDEO", "p");
		// With no fill, showing sends only VIDEO_ERROR.
		assertEquals(Arrays.asList("SUPERSONIC_VIDEO_ERROR"), queuedNames());
	}

	@Test
	public void supersonicInterstitial()
	{
		send("SUPERSONIC_INIT", "u3");
		assertEquals(false, send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE"));
		// Showing with no interstitial loaded still reports CLOSED.
		send("SUPERSONIC_SHOW_INTERSTITIAL", "i");
		waitFor("SUPERSONIC_INTERSTITIAL_CLOSED");
		IronSource.interstitialFill = true;
		send("SUPERSONIC_LOAD_INTERSTITIAL");
		waitFor("SUPERSONIC_INTERSTITIAL_LOADED");
		assertEquals(true, send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE"));
		IronSource.cappedPlacements.add("capped");
		// A capped placement closes without showing; the real show then clears interstitialReady.
		send("SUPERSONIC_SHOW_INTERSTITIAL", "capped");
		waitFor("SUPERSONIC_INTERSTITIAL_CLOSED");
		send("SUPERSONIC_SHOW_INTERSTITIAL", "i");
		waitFor("SUPERSONIC_INTERSTITIAL_CLOSED");
		assertFalse(IronSource.interstitialReady);
	}

	@Test
	public void swrveShowsZoneMessageAndCustomAction()
	{
		// Zone "Shop" is looked up as event "client.adzone.shop"; the value is the custom action
		// sent back.
		SwrveSDK.campaigns.put("client.adzone.shop", "open_shop");
		send("INIT_SWRVE_SDK", "p1");
		// Init uses the sandbox app id parsed as an int, the sandbox key, the user and the GCM
		// sender id.
		assertEquals(Integer.parseInt(HORQUE_SWRVE_APPID_SANDBOX), SwrveSDK.appId);
		assertEquals(Arrays.asList(HORQUE_SWRVE_API_KEY_SANDBOX, "p1", HORQUE_GCM_ID),
				Arrays.asList(SwrveSDK.apiKey, SwrveSDK.config.userId, SwrveSDK.config.senderId));
		// Re-init for the same user leaves appId at 0, so no second init ran.
		SwrveSDK.appId = 0;
		send("INIT_SWRVE_SDK", "p1");
		assertEquals(0, SwrveSDK.appId);
		// A zone with a campaign answers true without sending an event.
		assertEquals(true, send("IS_SWRVE_AD_AVAILABLE", "Shop"));
		assertTrue(SwrveSDK.sentEvents.isEmpty());
		send("SHOW_SWRVE_AD", "Shop");
		click(shown());
		// queuedNames does not remove anything, so the custom action is still there for waitFor on
		// the next line.
		assertEquals(Arrays.asList("SWRVE_AD_DISMISSED", "SWRVE_CUSTOM_ACTION"), queuedNames());
		assertArrayEquals(new Object[] {"SWRVE_CUSTOM_ACTION", "open_shop"}, waitFor("SWRVE_CUSTOM_ACTION"));
	}

	@Test
	public void swrveWithoutMessage()
	{
		send("INIT_SWRVE_SDK", "p2");
		assertEquals(false, send("IS_SWRVE_AD_AVAILABLE", "Bonus"));
		// A zone without a campaign answers false and sends the lower-cased zone event.
		assertEquals(Arrays.asList("client.adzone.bonus"), SwrveSDK.sentEvents);
		send("SHOW_SWRVE_AD", "Bonus");
		waitFor("SWRVE_AD_FAIL");
		SwrveSDK.campaigns.put("client.adzone.shop", "x");
		send("IS_SWRVE_AD_AVAILABLE", "Shop");
		send("SHOW_SWRVE_AD", "Shop");
		send("SHOW_SWRVE_AD", "Shop");
		waitFor("SWRVE_AD_FAIL");
	}

	@Test
	public void swrvePushDeepLinkReachesNative() throws Exception
	{
		send("INIT_SWRVE_SDK", "p3");
		// Delivers a push carrying text and a DeepLink extra to the service.
		Robolectric.buildService(AndroidSwrveGcmIntentService.class,
				new Intent().putExtra("text", "hi").putExtra("DeepLink", "game://shop")).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> n = shadowOf(nm).getAllNotifications();
		// Polls up to 500 times at 10 ms, about five seconds, for the notification to appear.
		for (int i = 0; n.isEmpty() && i < 500; i++, n = shadowOf(nm).getAllNotifications())
			Thread.sleep(10);
		// Taps the notification by passing its content intent to the activity, which copies the
		// deep link into deepLinkString.
		mController.newIntent(shadowOf(n.get(0).contentIntent).getSavedIntent());
		assertEquals("game://shop", NativeBindings.deepLinkString.toString());
	}
}
