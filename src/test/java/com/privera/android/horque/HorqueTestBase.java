/*
 * Starts every test the same way. It empties native messages left from earlier tests, clears the
 * static billing catalogue and ownership, binds a PlayBillingServiceStandIn to the billing intent,
 * grants READ_PHONE_STATE, then builds and resumes HorqueActivity with Robolectric. Subclasses set
 * their static state in beforeStart, between the binding and activity creation. Tests call send to
 * run a command synchronously and waitFor to pump the main looper until a named reply has been
 * polled from NativeBindings. Replies polled but not yet asked for stay in mQueued in arrival
 * order, so later waitFor or queuedNames calls still see them.
 */
package com.privera.android.horque;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.PlayBillingServiceStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the app as the host does, with the billing stand-in bound as Play's billing service. */
@RunWith(RobolectricTestRunner.class)
public abstract class HorqueTestBase
{
	/**
	 * Only a bind intent matching this action and package is answered with mStore as its binder.
	 */
	protected static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	protected PlayBillingServiceStandIn mStore;
	protected ActivityController<HorqueActivity> mController;
	protected HorqueActivity mActivity;
	protected String[] mStartupPrompt;
	/**
	 * Shared by waitFor and queuedNames; waitFor removes an entry when it returns it, queuedNames
	 * never does.
	 */
	private final List<Object[]> mQueued = new ArrayList<>();

	@Before
	public void startHost()
	{
		// The native message queue outlives each activity, so a reply left over from the previous
		// test could otherwise satisfy this test's waitFor.
		while (NativeBindings.PollNativeMessage() != null) {}
		PlayBillingServiceStandIn.catalogue.clear();
		PlayBillingServiceStandIn.owned.clear();
		mStore = new PlayBillingServiceStandIn(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				BILLING_BIND, new ComponentName("com.android.vending", "InAppBillingService"), mStore);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		// Runs before setup, so code run by create, start and resume already sees the subclass's
		// values.
		beforeStart();
		mController = Robolectric.buildActivity(HorqueActivity.class).setup();
		mActivity = mController.get();
		// Android shows one permission prompt at a time: the start's is granted before a test's own.
		mStartupPrompt = answerPermissions(PackageManager.PERMISSION_GRANTED);
	}

	/** Sets the host's data before the activity starts. */
	protected void beforeStart()
	{
	}

	/** Answers the prompt shown, as the host delivers it, and returns the permissions that it asked for. */
	protected String[] answerPermissions(int result)
	{
		// Takes the oldest activity started for result; if none was started, r is null and the
		// next line throws.
		IntentForResult r = shadowOf(mActivity).getNextStartedActivityForResult();
		String[] names = r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// Every requested permission gets the same answer, e.g. two names answered with
		// PERMISSION_DENIED give {-1, -1}.
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		// receiveResult finds the request code recorded for r.intent, so the answer reaches the
		// activity under the code it asked with.
		shadowOf(mActivity).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return names;
	}

	/**
	 * Returns the handler's synchronous answer, or null for commands that only reply later through
	 * waitFor.
	 */
	protected Object send(String what, Object... args)
	{
		return NativeBindings.SendJavaMessage(what, args);
	}

	/** Runs the main looper until native code has been sent the message, and takes it. */
	protected Object[] waitFor(String what)
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			// Drains everything available first, so replies keep their arrival order in mQueued.
			for (Object[] m = NativeBindings.PollNativeMessage(); m != null; m = NativeBindings.PollNativeMessage())
				mQueued.add(m);
			for (Object[] m : mQueued)
			{
				// The first match in arrival order wins; returning right after remove ends the
				// iteration, so the list is not changed mid-loop.
				if (m[0].equals(what))
				{
					mQueued.remove(m);
					return m;
				}
			}
			// Checked only after searching, so a reply that is already queued is still returned
			// past the five-second deadline; on failure the message lists what did arrive.
			if (System.currentTimeMillis() > end)
				fail("no " + what + " among " + queuedNames());
			// Idling runs tasks posted to the main thread that may send replies; yield gives
			// background threads a turn.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** Names of all that was sent to native code and not taken yet, after the main looper ran. */
	protected List<String> queuedNames()
	{
		// Idles first so replies posted by the last send are included.
		shadowOf(Looper.getMainLooper()).idle();
		for (Object[] m = NativeBindings.PollNativeMessage(); m != null; m = NativeBindings.PollNativeMessage())
			mQueued.add(m);
		List<String> names = new ArrayList<>();
		for (Object[] m : mQueued)
			names.add((String) m[0]);
		return names;
	}
}
