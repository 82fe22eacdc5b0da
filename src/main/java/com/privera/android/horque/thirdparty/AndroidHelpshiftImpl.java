/*
 * Wraps the Helpshift support SDK for native code. The static Init installs the SDK with the app's
 * credentials. An instance receives native messages that build a shared configuration map and open
 * FAQ or conversation screens with it. Native code is expected to send INIT_CUSTOM_DATA, then any
 * SET_CUSTOM_* messages, then END_CUSTOM_DATA before showing a screen, because only EndCustomData
 * copies the tags and metadata into mConfig. Of the delegate callbacks, only sessionEnded is
 * forwarded to native code.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AndroidHelpshiftImpl implements MRBInterface, Support.Delegate
{
	private HorqueActivity mActivity = null;

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		mActivity.RegisterForMRBMessages(this);

		// Sets this object as the Helpshift delegate, which is how sessionEnded reaches it.
		Support.setDelegate(this);
	}

	public void OnDestroy()
	{
		mActivity.UnregisterForMRBMessages(this);
	}

	/**
	 * The maps start empty, so a screen shown before INIT_CUSTOM_DATA uses an empty configuration.
	 */
	private HashMap<String, Object> mConfig = new HashMap<>();
	private HashMap<String, Object> mCustomMetadata = new HashMap<>();
	private ArrayList<String> mCustomTags = new ArrayList<>();

	private void InitCustomData()
	{
		// The maps are replaced rather than cleared, which drops earlier tags, metadata, the
		// contact-us choice and any conversation prefill text.
		mConfig = new HashMap<>();
		mCustomMetadata = new HashMap<>();
		mCustomTags = new ArrayList<>();

		// Require an email address.
		mConfig.put("requireEmail", true);

		// Enabling this property will show the search bar on the New Conversation screen.
		mConfig.put("showSearchOnNewConversation", true);

		// By default, we show the question, was your issue resolved?
		mConfig.put("showConversationResolutionQuestion", false);
	}

	private void EndCustomData()
	{
		// Metadata goes into mConfig by reference, so later SET_CUSTOM_DATA calls still show in
		// it, but the tag array is a copy and needs another END to pick up new tags.
		String[] customTags = new String[mCustomTags.size()];
		customTags = mCustomTags.toArray(customTags);
		mCustomMetadata.put("hs-tags", customTags);
		mConfig.put("hs-custom-metadata", mCustomMetadata);
	}

	private void SetCustomData(String key, String value)
	{
		// A repeated key overwrites the earlier value, while a repeated tag is kept twice.
		mCustomMetadata.put(key, value);
	}

	private void SetCustomTag(String tag)
	{
		mCustomTags.add(tag);
	}

	private void SetCustomContactUs(String setting)
	{
		// Any value other than "hide" or "show" leaves the previous setting in mConfig.
		if (setting.equals("hide"))
		{
			mConfig.put("enableContactUs", Support.EnableContactUs.AFTER_VIEWING_FAQS);
		}
		else if (setting.equals("show"))
		{
			mConfig.put("enableContactUs", Support.EnableContactUs.ALWAYS);
		}
	}

	public boolean RespondToMessage(Bundle msg)
	{
		boolean foundAction = false;
		int state = -1;

		String what = msg.getString("what");
		if (what != null)
		{
			// The first switch maps the message name to a number and the second acts on it; an
			// unknown name leaves state at -1, which matches no case, so false is returned.
			switch(what)
			{
				case "HELPSHIFT_SHOW_FAQ":
					state = 0;
					break;

				case "HELPSHIFT_SHOW_CONVERSATION":
					state = 1;
					break;

				case "HELPSHIFT_INIT_CUSTOM_DATA":
					state = 2;
					break;

				case "HELPSHIFT_SET_CUSTOM_DATA":
					state = 3;
					break;

				case "HELPSHIFT_SET_CUSTOM_TAG":
					state = 4;
					break;

				case "HELPSHIFT_SET_CUSTOM_CONTACTUS":
					state = 5;
					break;

				case "HELPSHIFT_END_CUSTOM_DATA":
					state = 6;
					break;

				case "HELPSHIFT_GET_NOTIFICATION_COUNT":
					state = 7;
					break;
			}

			switch (state)
			{
				case 0:
					Support.showFAQs(mActivity, mConfig);
					foundAction = true;
					break;

				case 1:
				{
					final String msgText = "Please give us your feedback on the game!:\n";

					// Suggest to fill in the message as something that makes it easier for the user
					mConfig.put("conversationPrefillText", msgText);
					// The prefill text stays in mConfig after this call, so later FAQ screens
					// receive it too until InitCustomData rebuilds the map.
					Support.showConversation(mActivity, mConfig);
					foundAction = true;
				}
				break;

				case 2:
					InitCustomData();
					foundAction = true;
					break;

				case 3:
				{
					String key = msg.getString("arg0");
					String value = msg.getString("arg1");

					SetCustomData(key, value);
					foundAction = true;
				}
				break;

				case 4:
				{
					String tag = msg.getString("arg0");
					SetCustomTag(tag);
					foundAction = true;
				}
				break;

				case 5:
				{
					String setting = msg.getString("arg0");
					SetCustomContactUs(setting);
					foundAction = true;
				}
				break;

				case 6:
					EndCustomData();
					foundAction = true;
					break;

				case 7:
					// The unread count is returned synchronously to the native caller.
					NativeBindings.PostNativeResult(Support.getNotificationCount());

					foundAction = true;
					break;
			}
		}

		return foundAction;
	}

	@Override
	public void newConversationStarted(String newConversationMessage)
	{
	}

	@Override
	public void userRepliedToConversation(String newMessage)
	{

	}

	@Override
	public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback)
	{

	}

	@Override
	public void didReceiveNotification(int newMessageCount)
	{

	}

	@Override
	public void sessionBegan()
	{

	}

	@Override
	public void sessionEnded()
	{
		Log.e("Horque", "helpshiftSessionEnded");
		NativeBindings.SendNativeMessage("HELPSHIFT_SESSION_ENDED");
	}

	@Override
	public void conversationEnded()
	{

	}

	@Override
	public void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason)
	{

	}

	@Override
	public void displayAttachmentFile(File attachmentFile)
	{

	}

	/**
	 * Installs the SDK for the application with the notification icon and credentials from build
	 * switches; an InstallException is logged and not rethrown.
	 */
	public static void Init(HorqueApplication app)
	{
		HashMap<String,Object> configMap = new HashMap<>();
		configMap.put("notificationIcon", R.drawable.notification);
		Core.init(All.getInstance());
		try
		{
			Core.install(app, HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY,
					HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN, HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID, configMap);
		}
		catch (InstallException e)
		{
			Log.e("Horque", "invalid install credentials : ", e);
		}
	}
}
