/*
 * Connects the Kiip rewards SDK to native code. Init starts the SDK for the application, OnCreate
 * attaches a UI-less Kiip fragment that shows reward popups, and OnStart and OnStop open and close
 * a Kiip session. Native INVOKE_KIIP_REWARD messages save a reward moment. SDK callbacks report
 * popup results, dismissals and currency rewards through SendNativeMessage. OnDestroy clears
 * mActivity, which the message handler and the callbacks check before acting.
 */
package com.privera.android.horque.thirdparty;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class AndroidKiipImpl implements MRBInterface
{
	private static final String KIIP_TAG = "kiip_fragment_tag";
	private static final String sMomentID = HorqueGameSwitches.HORQUE_KIIP_MOMENT_ID;

	private HorqueActivity mActivity = null;
	private KiipFragmentCompat mKiipFragment;

	public static void Init(HorqueApplication app)
	{
		Kiip.init(app, HorqueGameSwitches.HORQUE_KIIP_KEY, HorqueGameSwitches.HORQUE_KIIP_SECRET);
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		// Create and add the Kiip Fragment
		if (savedInstanceState != null)
		{
			// After a configuration change the fragment manager has restored the earlier fragment,
			// so it is looked up by tag instead of being added twice.
			mKiipFragment = (KiipFragmentCompat) mActivity.getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
		}
		else
		{
			mKiipFragment = new KiipFragmentCompat();
			// commitAllowingStateLoss lets the add go through even after the activity state was
			// saved.
			mActivity.getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commitAllowingStateLoss();
		}

		mActivity.RegisterForMRBMessages(this);
	}

	public void OnDestroy()
	{
		mActivity.UnregisterForMRBMessages(this);

		mActivity = null;
	}

	public void OnStart()
	{
		// Skip when destroyed or when Kiip is not initialized
		if ((mActivity == null) || (Kiip.getInstance() == null) )
			return;

		// Any poptart returned when the session opens is shown through the fragment, unless the
		// activity was destroyed first.
		Kiip.getInstance().startSession(new Kiip.Callback()
		{
			@Override
			public void onFinished( Kiip kiip , Poptart poptart)
			{
				if (mActivity != null) // Guard against config changes
				{
					Log.d("Horque", "session callback: onFinished called");
					mKiipFragment.showPoptart(poptart);
				}
			}

			@Override
			public void onFailed( Kiip kiip , Exception exception)
			{
			}
		});

		Kiip.OnContentListener listener = new Kiip.OnContentListener() {
			@Override
			public void onContent(final Kiip kiip, final String transactionId, final int currencyAmount, final String currency, final String presentingTag) {
				// Each currency reward is forwarded with its transaction ID, amount, currency name
				// and presenting tag.
				NativeBindings.SendNativeMessage("KIIP_CURRENCY_REWARD_RECEIVED", transactionId, currencyAmount, currency, presentingTag);
			}
		};

		Kiip.getInstance().setOnContentListener(listener);
	}

	public void OnStop()
	{
		Kiip.getInstance().endSession(null);
	}

	public boolean RespondToMessage(Bundle msg)
	{
		// Safeguard against both UI-less states and an uninitialized state
		if ((mActivity == null) || (Kiip.getInstance() == null) )
			return false;

		boolean foundAction = false;

		String what = msg.getString("what");

		if (what == null)
			return false;

		else if (what.equals("INVOKE_KIIP_REWARD"))
		{
			foundAction = true;

			final String playerAlias = msg.getString("arg0");

			// Identify the player to Kiip
			Kiip.getInstance().setUserId(playerAlias);

			Kiip.getInstance().saveMoment(sMomentID, new Kiip.Callback()
			{
				@Override
				public void onFinished(Kiip k, Poptart poptart)
				{
					// Add listener to detect when the POPTART UI is dismissed
					mKiipFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							NativeBindings.SendNativeMessage("KIIP_MOMENT_DISMISSED");
						}
					});

					Log.d("Horque", "saveMoment callback: onFinished called");
					boolean bPopupDisplayed = (poptart != null);
					if (bPopupDisplayed)
						mKiipFragment.showPoptart(poptart);
					// Native code gets true only when a poptart was shown; a null poptart and
					// onFailed both report false.
					NativeBindings.SendNativeMessage("KIIP_MOMENT_ONFINISHED", bPopupDisplayed);
				}

				@Override
				public void onFailed(Kiip k, Exception exception)
				{
					Log.d("Horque", "saveMoment callback: onFailed called");

					NativeBindings.SendNativeMessage("KIIP_MOMENT_ONFINISHED", false);
				}
			});

		}

		return foundAction;
	}
}
