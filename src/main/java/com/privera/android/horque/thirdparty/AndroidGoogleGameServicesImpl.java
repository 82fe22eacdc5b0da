/*
 * Bridges native game messages to Google Play Games and Google+ calls. RespondToMessage reads the
 * "what" key of each Bundle and then does one of three things: calls the games client directly,
 * opens a Google screen with startActivityForResult, or starts an asynchronous load. Results reach
 * native code in three ways: PostNativeResult for the synchronous sign-in query, NativeBindings
 * callbacks that carry the caller's callback handle and userdata, and SendNativeMessage for screen
 * outcomes that onActivityResult routes by request code. OnCreate must run before any message
 * arrives, because every branch uses the stored activity and its games client.
 */
package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.HorqueSKUActivity;
import com.privera.android.horque.ImageDownloader;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

public class AndroidGoogleGameServicesImpl implements MRBInterface
{	
	/**
	 * These are the request codes given to startActivityForResult, and onActivityResult tells the
	 * launched screens apart by them, so the three values must stay distinct.
	 */
	static final int RC_GOOGLESERVICE = 666;
	static final int RC_GOOGLESHARE = 667;
	static final int RC_QUESTS = 668;

	private HorqueSKUActivity mActivity = null; 
	/**
	 * Must be called before RespondToMessage or onActivityResult, since both dereference
	 * mActivity.
	 */
	public void OnCreate(HorqueSKUActivity activity) 
	{
		mActivity = activity;

		// Inform the activity to make itself accessible to Native calls
		mActivity.RegisterForMRBMessages(this);

		// Disable automatic sign-in attempts; let users sign-in manually
		mActivity.getGameHelper().setMaxAutoSignInAttempts(0);
	}

	public void OnDestroy() 
	{
		mActivity.UnregisterForMRBMessages(this);
	}
	
	void debugLog(String arg)
	{
	}

	// Listening for native messages
	public boolean RespondToMessage(Bundle msg)
	{
		// This is set for every recognised "what" value, even when the call is skipped because the
		// player is not signed in, so true means the message was handled here, not that it
		// succeeded.
		boolean foundAction = false;

		String what = msg.getString("what");

		if (what.equals("GOOGLE_GAME_SERVICES_SIGN_IN"))
		{
			debugLog("SIGN IN");

			// Sign-in only if users attempt to authenticate (i.e. tap the button)
			mActivity.gmsSignIn();

			foundAction = true;
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SIGN_OUT"))
		{
			debugLog("SIGN OUT");

			mActivity.gmsSignOut();

			foundAction = true;
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"))
		{
			debugLog("IS SIGNED IN");

			foundAction = true;

			boolean isConnected = mActivity.gmsGetApiClient().isConnected();
			if (isConnected)
				debugLog("SIGNED IN");
			// The connection state is posted back as the synchronous answer to the native query,
			// and false is posted too.
			NativeBindings.PostNativeResult(isConnected);
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT"))
		{
			debugLog("UPDATE ACHIEVEMENT");

			foundAction = true;

			if  (mActivity.gmsGetApiClient().isConnected() )
			{
				debugLog("CONNECTED");

				// The achievement is unlocked only when arg1 is at least 1, so a value such as 0.5
				// is accepted and does nothing.
				float value = msg.getFloat("arg1");
				if(value >= 1)			
				{
            		String achievementID = msg.getString("arg0");

					Games.Achievements.unlock(mActivity.gmsGetApiClient(), achievementID);

					debugLog(achievementID + " UNLOCKED");
				}
			}

		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SUBMIT_SCORE"))
		{
			debugLog("UPDATE SCORE");

			foundAction = true;

			if  (mActivity.gmsGetApiClient().isConnected() )
			{
				debugLog("CONNECTED");

				// Scores below 1 are dropped, and the float is truncated to int, so 150.9 submits
				// 150.
				float value = msg.getFloat("arg1");
				if(value >= 1)
				{
	            	String leaderboardID = msg.getString("arg0");

					Games.Leaderboards.submitScore(mActivity.gmsGetApiClient(), leaderboardID, (int)value);

					debugLog(leaderboardID + ": " + value + " SUBMITTED");
				}
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS"))
		{
			debugLog("SHOW ACHIEVEMENTS");

			foundAction = true;

			if (mActivity.gmsIsSignedIn())
			{
				debugLog("CONNECTED");

				// The achievements and leaderboard screens share one request code, so
				// onActivityResult handles their results alike.
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mActivity.gmsGetApiClient()), RC_GOOGLESERVICE);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS"))
		{
			debugLog("SHOW LEADERBOARDS");

			foundAction = true;

			if (mActivity.gmsIsSignedIn())
			{
				debugLog("CONNECTED");

				mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mActivity.gmsGetApiClient()), RC_GOOGLESERVICE);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD"))
		{
			debugLog("SHOW LEADERBOARD");

			foundAction = true;

			if (mActivity.gmsIsSignedIn())
			{
				debugLog("CONNECTED");

				String leaderboardID = msg.getString("arg0");

				mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mActivity.gmsGetApiClient(), leaderboardID), RC_GOOGLESERVICE);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_GET_FRIENDS"))
		{
			debugLog("GET FRIENDS");

			foundAction = true;

			// arg0 is a native callback handle and arg1 is caller data, and both are handed back
			// unchanged with the friends list.
			final long callback = msg.getLong("arg0");
			final String userdata = msg.getString("arg1");

			debugLog("**** Callback: " + callback);
			debugLog("**** userdata: " + userdata);

			// When the player is not signed in, no callback is made, so native code gets no reply.
			if (mActivity.gmsIsSignedIn())
			{
				debugLog("CONNECTED");

				try
				{
					Plus.PeopleApi.loadVisible(mActivity.gmsGetApiClient(), null).setResultCallback(new GetFriendsResults(callback, userdata));
				}
				catch (Exception e)
				{
					// A synchronous failure goes through the same callback with an "ERROR: "
					// message and three empty arrays, while success passes an empty message.
					String res = "ERROR: " + e.toString();
					NativeBindings.GoogleGameServicesFriendsList(callback, userdata, res, new String[0], new String[0], new String[0]);
				}
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_GET_PICTURE"))
		{
			final String playerID = msg.getString("arg0");
			final String picURL = msg.getString("arg1");
			final String picturePath = msg.getString("arg2");

			final long cb = msg.getLong("arg3");
			final String userdata = msg.getString("arg4");

			foundAction = true;

			debugLog("GET PICTURE");

			debugLog("--" + playerID);
			debugLog("--" + picURL);
			debugLog("--" + picturePath);
			debugLog("--" + userdata);

			boolean try2download=true;

			// Make sure the directory exists
			File folder = new File(picturePath);
			// Creates the cache directory and any missing parents, and leaves an existing
			// directory as it is.
			folder.mkdirs();

            // Each player has one cached file named after the ID; for example, directory "pics"
            // and ID "p1" give "pics/p1.jpg".
            String localPath = picturePath + "/" + playerID + ".jpg";

			File file = new File(localPath);
			if(file.exists())
			{
				// The cutoff is the current time minus one day, so a file written 3 hours ago is
				// returned at once and one written 30 hours ago is downloaded again.
				Calendar oneDayAgo = Calendar.getInstance();
				oneDayAgo.add(Calendar.DAY_OF_YEAR, -1);
				// A file last modified within the last day is reported as it is, with no
				// download. An older file, or no file, falls through to the download.
				if(oneDayAgo.getTimeInMillis() < file.lastModified())
				{
					NativeBindings.GoogleGameServicesPic(cb,userdata,playerID,localPath);
					try2download = false;
				}
			}

			// An empty URL skips the download, so a missing or stale file with no URL leaves the
			// caller without any callback.
			if(try2download && !"".equals(picURL))
			{
				// The download runs on its own thread so the handler returns at once, and the
				// native callback is then made from that thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						// The body runs only when this switch equals 1; otherwise the thread ends
						// with no download and no callback.
						if (HorqueGameSwitches.HORQUE_API_LEVEL_23 == 1)
						{
							try (InputStream input = ImageDownloader.HttpDownload(picURL))
							{
								// The image is decoded and re-encoded as JPEG at quality 85, so
								// the cached file is JPEG whatever the server sent, and it
								// overwrites any stale copy.
								Bitmap bmThumbnail = BitmapFactory.decodeStream(input);

								try (OutputStream oStream = new FileOutputStream(localPath))
								{
									bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 85, oStream);
								}

								NativeBindings.GoogleGameServicesPic(cb,userdata,playerID,localPath);
							}
							catch (Exception e)
							{
								// Any failure here, including a failed decode, is only logged, and
								// no callback is made for the picture.
								Log.e("Horque", "***ERROR: "+ e.toString());
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHARE"))
		{
			foundAction = true;
	
			try
			{
				String shareTxt = msg.getString("arg0");
				String shareUrl = msg.getString("arg1");

				debugLog("SHARE: " + shareTxt);
				debugLog("SHARE: " + shareUrl);

				if (mActivity.gmsIsSignedIn())
				{
					// Builds a share intent for plain text and a link, with the signed-in person
					// as recipient; the outcome comes back under RC_GOOGLESHARE.
					Intent shareIntent = new PlusShare.Builder(mActivity)
							.setType("text/plain")
							.setText(shareTxt)
							.setContentUrl(Uri.parse(shareUrl))
							.setRecipients(Plus.PeopleApi.getCurrentPerson(mActivity.gmsGetApiClient()), new ArrayList<Person>())
							.getIntent();
	
					mActivity.startActivityForResult(shareIntent, RC_GOOGLESHARE);
				}
			}
			catch (Exception e)
			{
				// If building or launching the share throws, the error is only logged and no share
				// result message is sent.
				Log.e("Horque", "****ERROR: " + e.toString());
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_QUESTS"))
		{
			foundAction = true;

			if (mActivity.gmsIsSignedIn())
			{
				int[] questStates = {2, 3, 101};

				Intent questsIntent = Games.Quests.getQuestsIntent(mActivity.gmsGetApiClient(), questStates);
				// RC_QUESTS sends this screen's result to the milestone handling in
				// onActivityResult.
				mActivity.startActivityForResult(questsIntent, RC_QUESTS);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_INCREMENT_EVENT"))
		{
			foundAction = true;

			if (mActivity.gmsIsSignedIn())
			{
				String eventID = msg.getString("arg0");
				// arg1 is read as an int, so a missing key increments by 0.
				int increment = msg.getInt("arg1");

				Games.Events.increment(mActivity.gmsGetApiClient(), eventID, increment);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_COMPLETE_QUEST"))
		{
			foundAction = true;

			String questID = msg.getString("arg0");
			String milestoneID = msg.getString("arg1");

			if (mActivity.gmsIsSignedIn())
			{
				// The pending result of the claim is not observed, so native code gets no
				// confirmation.
				Games.Quests.claim(mActivity.gmsGetApiClient(), questID, milestoneID);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS"))
		{
			foundAction = true;

			// arg0 names the native script callback that receives the quest count.
			final String scriptCallback = msg.getString("arg0");

			int[] questStates = {2};

			if (mActivity.gmsIsSignedIn())
			{
				// onSuccess sends only the number of loaded quests and returns null, so nothing
				// further is chained; when not signed in, nothing is sent.
				Games.Quests.load(mActivity.gmsGetApiClient(), questStates, 0, false).then(new ResultTransform<Quests.LoadQuestsResult, Result>() {

					public PendingResult<Result> onSuccess(Quests.LoadQuestsResult loadQuestsResult) {
						NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS_RESULT", loadQuestsResult.getQuests().getCount(), scriptCallback);

						return null;
					}
				});
			}
		}

		return foundAction;
	}

	/**
	 * Receives the people load for one GET_FRIENDS request and holds that request's callback
	 * handle and userdata until the result arrives.
	 */
	class GetFriendsResults implements ResultCallback<People.LoadPeopleResult>
	{
		private long mCb;
		private String mUserdata;

		public GetFriendsResults(long cb, String userdata)
		{
			mCb = cb;
			mUserdata = userdata;
		}

		@Override
		public void onResult(People.LoadPeopleResult peopleData)
		{
			// Only a SUCCESS status reaches native code; any other status is logged, and the
			// callback is never made.
			if (peopleData.getStatus().getStatusCode() ==  CommonStatusCodes.SUCCESS)
			{
				PersonBuffer personBuffer = peopleData.getPersonBuffer();
				try
				{
					// These three lists run in parallel, so index i in each holds the ID, name and
					// image URL of the same person.
					ArrayList<String> playerIds = new ArrayList<String>();
					ArrayList<String> displayNames = new ArrayList<String>();
					ArrayList<String> imageUrls = new ArrayList<String>();

					int count = personBuffer.getCount();
					String id;
					String displayName;
					String imageUrl;

					for (int i = 0; i < count; i++)
					{
						Person person = personBuffer.get(i);

						id = person.getId();
						playerIds.add(id);

						displayName = person.getDisplayName();
						displayNames.add(displayName);

						imageUrl = person.getImage().getUrl();

						// A null image URL becomes "", which keeps the three arrays the same
						// length and free of nulls.
						if (imageUrl != null)
							imageUrls.add(imageUrl);
						else
							imageUrls.add("");

						// Right now only logging to the console
						Log.d("Horque", "ID: " + person.getId());
						Log.d("Horque", "Display name: " + person.getDisplayName());
						Log.d("Horque", "Image: " + imageUrl);
					}

					debugLog("Calling GoogleGameServicesFriendsList: " + displayNames.size());
					NativeBindings.GoogleGameServicesFriendsList(mCb, mUserdata, "", playerIds.toArray(new String[playerIds.size()]), displayNames.toArray(new String[displayNames.size()]), imageUrls.toArray(new String[imageUrls.size()]) );
				}
				finally
				{
					// Closing the buffer in finally releases it even if reading a person or the
					// native call throws.
					personBuffer.close();
				}
			}
			else
			{
				Log.e("Horque", "Error requesting visible circles: " + peopleData.getStatus());
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		debugLog("********ONACTIVITYRESULT: " + requestCode + ", " + resultCode);

		// Disconnect when a reconnect is required
		if (requestCode == RC_GOOGLESERVICE && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
		{
			debugLog("********DISCONNECTING");

			// A reconnect-required result from an achievements or leaderboard screen is handled as
			// the user signing out.
			mActivity.getGameHelper().HOTHEADUserSignedOut();
		}

		// Share
		else if (requestCode == RC_GOOGLESHARE)
		{
			debugLog("ResultCode: " + resultCode);

			// Sends true only for RESULT_OK; a cancellation or any other code sends false.
			NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_SHARE_RESULT", resultCode == Activity.RESULT_OK);
		}

		// Quests
		else if (requestCode == RC_QUESTS)
		{
			debugLog("[Quests] ResultCode: " + resultCode);

			if (resultCode == Activity.RESULT_OK)
			{
				QuestEntity quest = intent.getParcelableExtra("quest");

				if (quest.getState() == 4)
				{
					byte[] data = quest.getCurrentMilestone().getCompletionRewardData();

					// The milestone reward bytes are decoded as UTF-8 and sent with the quest ID
					// and start timestamp.
					String rewardData = new String(data, Charset.forName("UTF-8"));

					Log.d("Horque", "JAVA onActivityResult(RC_QUESTS):" + quest.getStartTimestamp());

					NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_MILESTONE_CLAIMED", quest.getQuestId(), rewardData, quest.getStartTimestamp());
				}
			}
		}
	}
}
