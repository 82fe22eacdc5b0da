/*
 * Tests auth tokens, runtime permissions, device ids, the advertising id, GCM registration and
 * network checks. The base setup runs first, then signIn, so every test starts signed in, with
 * sign-in's messages discarded. until collects native messages in order up to a named one, so
 * tests can assert the exact sequence. tokens builds the expected pair: an auth token for the
 * audience scope, followed by the cross-client reply with callback id, token and user data.
 */
package com.privera.android.horque;

import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.games.*;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.robolectric.shadows.ShadowActivity.*;

public class TokenPermissionDeviceTest extends HorqueTestBase
{
	static final String GA = "android.permission.GET_ACCOUNTS", CL = "android.permission.ACCESS_COARSE_LOCATION",
		PS = "android.permission.READ_PHONE_STATE", ID = HorqueGameSwitches.HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY,
		AU = "GMS_AUTHTOKEN_RECIEVED", CC = "GMS_CROSS_CLIENT_TOKEN_RECEIVED", SCOPE = "oauth2:server:client_id:" + ID
		+ ":api_scope:https://www.googleapis.com/auth/games https://www.googleapis.com/auth/plus.login";

	@Override
	protected void beforeStart()
	{
		Games.sPlayer = new Player("p1", "Ann");
		Plus.sAccountName = "ann@example.com";
		GoogleAuthUtil.sConsentRequired = false;
		// Cleared so startupPhoneStateGrantFillsIds sees only values filled in by this start.
		NativeBindings.deviceId = NativeBindings.imei = "";
		// Seeds ANDROID_ID and the IMEI that the startup phone-state grant reads.
		Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
		shadowOf((TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei1");
	}

	@Before
	public void signIn()
	{
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		// Drains sign-in's messages so until starts from the test's own commands.
		while (NativeBindings.PollNativeMessage() != null) {}
	}

	void perm(boolean on, String... p)
	{
		if (on) shadowOf(getApplication()).grantPermissions(p);
		else shadowOf(getApplication()).denyPermissions(p);
	}

	void idle(long end)
	{
		// Checks the deadline before idling, so polling loops fail after five seconds instead of
		// hanging.
		assertTrue(System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.yield();
	}

	long end()
	{
		return System.currentTimeMillis() + 5000;
	}

	// Messages to native code in order, up to the first named what.
	Object[][] until(String what)
	{
		List<Object[]> l = new ArrayList<>();
		// Stops once the last collected message has the wanted name; earlier messages are kept so
		// whole sequences can be compared.
		for (long e = end(); l.isEmpty() || !l.get(l.size() - 1)[0].equals(what); )
		{
			Object[] m = NativeBindings.PollNativeMessage();
			if (m != null) l.add(m);
			else idle(e);
		}
		return l.toArray(new Object[0][]);
	}

	static String tok(String scope) throws Exception
	{
		return GoogleAuthUtil.getToken(getApplication(), "ann@example.com", scope);
	}

	static Object[][] tokens(long cb, String cross, String ud) throws Exception
	{
		return new Object[][] {{AU, tok("audience:server:client_id:" + ID)}, {CC, cb, cross, ud}};
	}

	@Test
	public void crossClientToken() throws Exception
	{
		perm(true, GA);
		send("GET_CROSS_CLIENT_TOKEN", 7L, "ud");
		assertArrayEquals(tokens(7, tok(SCOPE), "ud"), until(CC));
		send("GOOGLE_GAME_SERVICES_SIGN_OUT");
		send("GET_CROSS_CLIENT_TOKEN", 3L, "x");
		Object[][] m = until(CC);
		// After sign-out, only the last two messages are compared: a null auth token, then CC with
		// a null token for callback 3.
		assertArrayEquals(new Object[][] {{AU, null}, {CC, 3L, null, "x"}}, Arrays.copyOfRange(m, m.length - 2, m.length));
	}

	@Test
	public void deniedGetAccountsStillAnswers() throws Exception
	{
		perm(false, GA);
		send("GET_CROSS_CLIENT_TOKEN", 8L, "a");
		// The prompt asks only for GET_ACCOUNTS; denying it sends PERMISSION_REJECTED and then a
		// CC reply with a null token.
		assertArrayEquals(new String[] {GA}, answerPermissions(PERMISSION_DENIED));
		assertArrayEquals(new Object[][] {{"PERMISSION_REJECTED"}, {CC, 8L, null, "a"}}, until(CC));
		// A later permission result for request code 200 does not send the token reply a second
		// time.
		mActivity.onRequestPermissionsResult(200, new String[] {PS}, new int[] {PERMISSION_GRANTED});
		assertFalse(queuedNames().contains(CC));
	}

	@Test
	public void grantedGetAccountsResumesToken() throws Exception
	{
		perm(false, GA);
		send("GET_CROSS_CLIENT_TOKEN", 9L, "b");
		perm(true, GA);
		// Granting at the prompt resumes the same request and delivers both tokens.
		answerPermissions(PERMISSION_GRANTED);
		assertArrayEquals(tokens(9, tok(SCOPE), "b"), until(CC));
	}

	IntentForResult consent(long cb)
	{
		send("GET_CROSS_CLIENT_TOKEN", cb, "c");
		IntentForResult i;
		// Polls until the consent screen has been started.
		for (long e = end(); (i = shadowOf(mActivity).getNextStartedActivityForResult()) == null; ) idle(e);
		return i;
	}

	@Test
	public void consentAnswersUnderSameCallback() throws Exception
	{
		perm(true, GA);
		GoogleAuthUtil.sConsentRequired = true;
		IntentForResult i = consent(5);
		assertEquals(HorqueSKUActivity.RC_AUTHORIZATION, i.requestCode);
		assertEquals(SCOPE, i.intent.getStringExtra("scope"));
		GoogleAuthUtil.sConsentRequired = false;
		// The token returned by the consent screen is passed on under the original callback 5.
		mActivity.onActivityResult(i.requestCode, RESULT_OK, new Intent().putExtra("authtoken", "t1"));
		assertArrayEquals(tokens(5, "t1", "c"), until(CC));
		GoogleAuthUtil.sConsentRequired = true;
		mActivity.onActivityResult(consent(6).requestCode, RESULT_CANCELED, null);
		// Cancelling logs a failed_auth analytic event, and CC then carries "" instead of null.
		assertArrayEquals(new Object[][] {{"ANALYTIC_EVENT", "iab_error", "type", "failed_auth", "result", "0"}, {CC, 6L, "", "c"}}, until(CC));
	}

	@Test
	public void permissionCommands()
	{
		for (boolean b : new boolean[] {true, false})
		{
			perm(b, GA);
			perm(!b, CL);
			// Index 0 checks GET_ACCOUNTS and index 1 checks ACCESS_COARSE_LOCATION, so their
			// answers are opposite here.
			assertEquals(b, send("GGS_HAS_PERMISSION", 0));
			assertEquals(!b, send("GGS_HAS_PERMISSION", 1));
			shadowOf(getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(GA, b);
			// Follows the rationale flag set for GET_ACCOUNTS.
			assertEquals(b, send("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING"));
		}
		send("GOTO_SETTINGS");
		Intent s = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.getAction());
		assertEquals("package:com.privera.android.horque", s.getDataString());
	}

	@Test
	public void startupPhoneStateGrantFillsIds()
	{
		// The startup prompt asked only for phone state; granting it filled deviceId from
		// ANDROID_ID and imei from TelephonyManager.
		assertArrayEquals(new String[] {PS}, mStartupPrompt);
		assertEquals("aid", NativeBindings.deviceId);
		assertEquals("imei1", NativeBindings.imei);
	}

	@Test
	public void advertisingId()
	{
		AdvertisingIdClient.sId = "";
		AdvertisingIdClient.sLimitAdTracking = true;
		assertEquals("", mActivity.GetAdvertisingId());
		assertTrue(mActivity.IsAdTrackingLimited());
		AdvertisingIdClient.sId = "ad-1";
		AdvertisingIdClient.sLimitAdTracking = false;
		// Polled until the new values show up, because they are not read back at once.
		for (long e = end(); !mActivity.GetAdvertisingId().equals("ad-1") || mActivity.IsAdTrackingLimited(); ) idle(e);
	}

	@Test
	public void gcmRegistersAtStart() throws Exception
	{
		// Waits for registration at startup, then checks the id equals what register returns.
		for (long e = end(); NativeBindings.gcmRegId.isEmpty(); ) idle(e);
		assertEquals(GoogleCloudMessaging.getInstance(getApplication()).register(HorqueGameSwitches.HORQUE_GCM_ID), NativeBindings.gcmRegId);
		shadowOf((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mActivity.StaticInit();
		FutureTask<Object> f = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this no-op finishes, anything
		// StaticInit queued there earlier has also run.
		AsyncTask.SERIAL_EXECUTOR.execute(f);
		f.get(5, TimeUnit.SECONDS);
		assertEquals("", NativeBindings.gcmRegId);
	}

	@Test
	public void networkAvailability()
	{
		assertTrue(mActivity.IsNetworkAvailable());
		// IsNetworkAvailable follows the active network info and returns false when it is null.
		shadowOf((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(mActivity.IsNetworkAvailable());
	}
}
