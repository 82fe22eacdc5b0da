/*
 * Robolectric tests of the billing commands, driven through HorqueTestBase's send and waitFor with
 * mStore as the bound billing service. The catalogue and owned maps hold the store's prices and
 * owned purchases. Each test sends native commands, feeds activity results back as Play's buy
 * screen would, and asserts the exact records queued for native code. Binding the bind intent to
 * null makes setup fail, and second() moves the main looper's clock one second ahead so delayed
 * work runs.
 */
package com.privera.android.horque;

import static com.android.vending.billing.PlayBillingServiceStandIn.catalogue;
import static com.android.vending.billing.PlayBillingServiceStandIn.owned;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class BillingTest extends HorqueTestBase
{
	/**
	 * Purchase JSON whose developerPayload "p" differs from any UUID a purchase command returns.
	 */
	static final String J = "{\"productId\":\"gems_10\",\"purchaseToken\":\"t\",\"developerPayload\":\"p\"}";

	@Override
	protected void beforeStart()
	{
		// Prices the store returns for product info requests, such as gems_10 at "$0.99".
		catalogue.put("gems_10", "$0.99");
		catalogue.put("gems_50", "$3.99");
	}

	String u;

	void bind(IBinder b)
	{
		// Robolectric resolves the billing bind to the given binder; with null, setup reports code
		// 3.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND, new ComponentName("com.android.vending", "X"), b);
	}

	/**
	 * Builds a fresh activity that starts against the null binding; its onCreate makes it
	 * NativeBindings' target.
	 */
	void startUnbound()
	{
		bind(null);
		mController = Robolectric.buildActivity(HorqueActivity.class).setup();
		mActivity = mController.get();
	}

	void second()
	{
		// idleFor advances the main looper's clock one second and runs posts that fall due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	Object available()
	{
		send("COMMERCE_CHECK_AVAILABLE");
		return waitFor("COMMERCE_CHECK_AVAILABLE_COMPLETED")[1];
	}

	Object[] event()
	{
		return waitFor("ANALYTIC_EVENT");
	}

	Intent buy(String sku)
	{
		// COMMERCE_PURCHASE returns the payload UUID. The store's completed purchase must carry it
		// in the JSON before the result is fed back with RESULT_OK.
		u = (String) send("COMMERCE_PURCHASE", sku);
		Intent data = mStore.completePurchase();
		assertTrue(data.getStringExtra("INAPP_PURCHASE_DATA").contains("\"" + u + "\""));
		result(Activity.RESULT_OK, data);
		return data;
	}

	void result(int code, Intent data)
	{
		// Uses the request code of the last startIntentSenderForResult, the only code
		// IabHelper.handleActivityResult accepts.
		mActivity.onActivityResult(shadowOf(mActivity).getLastIntentSenderRequest().requestCode, code, data);
	}

	void settle(String sku) throws Exception
	{
		// Waits up to 500 × 10 ms = 5 s while the SKU is still owned or the looper has nothing
		// queued. It stops once the consume thread has removed the SKU and posted its result, then
		// drains the queue.
		for (int i = 0; i < 500 && (owned.containsKey(sku) || shadowOf(Looper.getMainLooper()).isIdle()); i++)
			Thread.sleep(10);
		queuedNames();
	}

	@Test
	public void setupAtCreateMakesBillingAvailable()
	{
		assertEquals(true, available());
	}

	@Test
	public void failedSetupIsReportedOnceAndRebuiltLater()
	{
		startUnbound();
		// Failure is reported once, as an event with code "3" as a string, together with an alert
		// dialog.
		assertArrayEquals(new Object[] {"ANALYTIC_EVENT", "iab_error", "type", "billing_initialization_error", "code", "3"}, event());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("initialization error"));
		assertEquals(false, available());
		second();
		send("VERIFY_GOOGLE_IABHELPER");
		// Sending the command while still unbound produces no second error event.
		assertFalse(queuedNames().contains("ANALYTIC_EVENT"));
		bind(mStore);
		send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems_10");
		// Even with the store now bound, a request within the same second fails as bad state;
		// setup is rebuilt only after second().
		assertEquals("product_request_bad_state", event()[3]);
		assertEquals(false, available());
		second();
		assertEquals(true, available());
	}

	@Test
	public void setupIsNotRebuiltWhilePausedButAfterResume()
	{
		startUnbound();
		bind(mStore);
		mController.pause();
		// While paused, neither the command nor a second's wait rebuilds setup; resume does.
		send("VERIFY_GOOGLE_IABHELPER");
		second();
		assertEquals(false, available());
		mController.resume();
		second();
		assertEquals(true, available());
	}

	@Test
	public void productInfoListsPricesAndRecoversOwnedConsumable() throws Exception
	{
		owned.put("gems_10", J);
		send("COMMERCE_PRODUCT_INFO_REQUEST", 2, "gems_10", "gems_50");
		// Prices come back in the order asked. The owned consumable found along the way is
		// reported as a completed purchase with its stored payload "p", its JSON and the store's
		// signature.
		assertArrayEquals(new Object[] {"COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", "gems_10", "$0.99", "gems_50", "$3.99"}, waitFor("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED"));
		String sig = mStore.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0);
		assertArrayEquals(new Object[] {"COMMERCE_PURCHASE_COMPLETED", "gems_10", "p", J, sig}, waitFor("COMMERCE_PURCHASE_COMPLETED"));
		send("COMMERCE_CONSUME_PURCHASE", "gems_10");
		settle("gems_10");
		assertFalse(owned.containsKey("gems_10"));
	}

	@Test
	public void purchaseCompletesWithItsUuidAsPayload()
	{
		Intent d = buy("gems_10");
		assertArrayEquals(new Object[] {"COMMERCE_PURCHASE_COMPLETED", "gems_10", u, d.getStringExtra("INAPP_PURCHASE_DATA"), d.getStringExtra("INAPP_DATA_SIGNATURE")}, waitFor("COMMERCE_PURCHASE_COMPLETED"));
	}

	@Test
	public void purchaseCanceledMismatchedOrAlreadyOwned() throws Exception
	{
		String a = (String) send("COMMERCE_PURCHASE", "gems_10");
		// Cancel: the canceled message carries the UUID the command returned and two false flags,
		// plus a purchasing_cancelled event.
		result(Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] {"COMMERCE_PURCHASE_CANCELED", a, false, false}, waitFor("COMMERCE_PURCHASE_CANCELED"));
		assertEquals("purchasing_cancelled", event()[3]);
		send("COMMERCE_PURCHASE", "gems_10");
		// A result whose payload "p" is not the UUID just returned is refused: canceled with "p"
		// and the first flag true, plus a payload_verification_failed event.
		result(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", J).putExtra("INAPP_DATA_SIGNATURE", "s"));
		assertArrayEquals(new Object[] {"COMMERCE_PURCHASE_CANCELED", "p", true, false}, waitFor("COMMERCE_PURCHASE_CANCELED"));
		assertArrayEquals(new Object[] {"ANALYTIC_EVENT", "iab_error", "type", "payload_verification_failed"}, event());
		Intent d = buy("gems_10");
		// Buying gems_10 again while it is owned gives ALREADY_OWNED with the stored purchase's
		// fields and purchase state 0. gems_10 is then expected to be gone from owned.
		String c = (String) send("COMMERCE_PURCHASE", "gems_10");
		assertArrayEquals(new Object[] {"COMMERCE_PURCHASE_CANCELED", c, true, false}, waitFor("COMMERCE_PURCHASE_CANCELED"));
		String j = d.getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject o = new JSONObject(j);
		assertArrayEquals(new Object[] {"COMMERCE_ITEM_ALREADY_OWNED_ERROR", "gems_10", c, "inapp", o.get("orderId"), o.get("packageName"), o.get("purchaseTime"), 0, o.get("developerPayload"), o.get("purchaseToken"), j, d.getStringExtra("INAPP_DATA_SIGNATURE"), false}, waitFor("COMMERCE_ITEM_ALREADY_OWNED_ERROR"));
		assertFalse(owned.containsKey("gems_10"));
	}

	@Test
	public void consumeRemovesRecordedPurchaseOnly() throws Exception
	{
		buy("gems_50");
		send("COMMERCE_CONSUME_PURCHASE", "gems_10");
		// A SKU not bought in this session is refused with purchase_not_in_mPurchasesToConsume;
		// only the recorded gems_50 is consumed.
		assertEquals("purchase_not_in_mPurchasesToConsume", event()[3]);
		send("COMMERCE_CONSUME_PURCHASE", "gems_50");
		settle("gems_50");
		assertFalse(owned.containsKey("gems_50"));
	}
}
