/*
 * Exercises the Google Play Games commands. Each test seeds the static fields of Games, Quests and
 * Plus, sends GOOGLE_GAME_SERVICES_* commands, and then checks both the static state those
 * commands changed and the replies sent to native code. Most tests first sign in with signIn.
 * Screens opened for a result are checked with screen and answered by calling onActivityResult
 * directly with request codes 666, 667 or 668. The picture test serves a PNG from a local HTTP
 * server to check how files are cached on disk.
 */
package com.privera.android.horque;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.google.android.gms.games.Games.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.*;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PlayGamesTest extends HorqueTestBase
{
	/**
	 * Gives each test a fresh folder, used as the picture cache directory.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Override
	protected void beforeStart()
	{
		// The player that sign-in reports; with it null, sign-in leaves the host signed out, as
		// notSignedInDoesNothing checks.
		sPlayer = new Player("p1", "Ann");
		sUnlockedAchievements.clear();
		sBestScores.clear();
		sEventCounts.clear();
		sQuests.clear();
		// These collections are static and outlive the previous test, so they are emptied before
		// each activity starts.
		Quests.sListeners.clear();
		Plus.sVisiblePeople.clear();
	}

	private void signIn()
	{
		// Waits only for the upper-case reply; the mixed-case GoogleGameServicesSignedIn message
		// stays queued in the base class.
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		waitFor("GOOGLE_GAME_SERVICES_SIGNED_IN");
	}

	private IntentForResult screen(int code, String action)
	{
		// Fails the test unless the next activity started for a result has this request code and
		// action.
		IntentForResult r = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		assertEquals(action, r.intent.getAction());
		return r;
	}

	private static QuestEntity quest(String id, int state, String event, String reward)
	{
		// The 100 comes back as 100L in the milestone-claimed reply, and the reward bytes come
		// back as the reward string.
		return new QuestEntity(id, id, state, 100, new Milestone("m", event, 2, reward.getBytes()));
	}

	@Test
	public void signInAndOut()
	{
		// Before sign-in the query answers false synchronously, and nothing about sign-in has been
		// sent to native code yet.
		assertEquals(false, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
		assertFalse(queuedNames().contains("GoogleGameServicesSignedIn"));
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		// Sign-in sends the player id and display name in one message and a separate upper-case
		// SIGNED_IN.
		assertArrayEquals(new Object[] {"GoogleGameServicesSignedIn", "p1", "Ann"}, waitFor("GoogleGameServicesSignedIn"));
		waitFor("GOOGLE_GAME_SERVICES_SIGNED_IN");
		assertEquals(true, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
		send("GOOGLE_GAME_SERVICES_SIGN_OUT");
		waitFor("GoogleGameServicesSignedOut");
		waitFor("GOOGLE_GAME_SERVICES_SIGNED_OUT");
		assertEquals(false, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
	}

	@Test
	public void signInKeptAcrossStopAndStart()
	{
		signIn();
		// A full pause, stop, restart and resume keeps the sign-in, and resuming sends SIGNED_IN
		// again.
		mController.pause().stop().restart().resume();
		assertEquals(true, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
		waitFor("GOOGLE_GAME_SERVICES_SIGNED_IN");
		send("GOOGLE_GAME_SERVICES_SIGN_OUT");
		// After sign-out, the same lifecycle does not sign back in.
		mController.pause().stop().restart().resume();
		assertEquals(false, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
	}

	@Test
	public void achievementsAndScores()
	{
		signIn();
		// Progress 0.5 unlocks nothing; only the 1f update adds its id to sUnlockedAchievements.
		send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "half", 0.5f);
		send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "full", 1f);
		assertEquals(java.util.Set.of("full"), sUnlockedAchievements);
		// The float score is stored as a long, so 1234.9 becomes 1234.
		send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "lb", 1234.9f);
		assertEquals(Long.valueOf(1234), sBestScores.get("lb"));
	}

	@Test
	public void screensAndReconnectRequired()
	{
		signIn();
		String ui = "com.google.android.gms.games.";
		send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
		screen(666, ui + "SHOW_ACHIEVEMENTS");
		send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS");
		screen(666, ui + "SHOW_LEADERBOARDS");
		send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD", "lb");
		assertEquals("lb", screen(666, ui + "SHOW_LEADERBOARD").intent.getStringExtra("leaderboardId"));
		// RESULT_OK from a games screen keeps the session, while result 10001 signs out and sends
		// SIGNED_OUT.
		mActivity.onActivityResult(666, RESULT_OK, null);
		assertEquals(true, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
		mActivity.onActivityResult(666, 10001, null);
		waitFor("GOOGLE_GAME_SERVICES_SIGNED_OUT");
		assertEquals(false, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
	}

	@Test
	public void friends()
	{
		Plus.sVisiblePeople.add(new Person("f1", "Bob", "http://b"));
		Plus.sVisiblePeople.add(new Person("f2", "Cy", null));
		signIn();
		// The callback id 42 and user data "ud" are echoed, followed by an empty string and
		// parallel arrays of ids, names and image URLs; a null URL arrives as "".
		send("GOOGLE_GAME_SERVICES_GET_FRIENDS", 42L, "ud");
		assertArrayEquals(new Object[] {"GoogleGameServicesFriendsList", 42L, "ud", "",
				new String[] {"f1", "f2"}, new String[] {"Bob", "Cy"}, new String[] {"http://b", ""}},
				waitFor("GoogleGameServicesFriendsList"));
	}

	@Test
	public void pictureKeptForADayThenDownloaded() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Counts downloads, so the test can tell a cached file from a fetched one.
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the OS pick a free port, which is read back when building the URL.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			hits.incrementAndGet();
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		srv.start();
		try
		{
			String url = "http://127.0.0.1:" + srv.getAddress().getPort() + "/a.png";
			String dir = mTmp.getRoot() + "/pics";
			File fresh = new File(dir, "p1.jpg");
			fresh.getParentFile().mkdirs();
			// This file is brand new, so it is younger than a day: its path is returned and its
			// single byte is left untouched.
			Files.write(fresh.toPath(), new byte[] {1});
			send("GOOGLE_GAME_SERVICES_GET_PICTURE", "p1", url, dir, 7L, "ud");
			assertArrayEquals(new Object[] {"GoogleGameServicesPic", 7L, "ud", "p1", dir + "/p1.jpg"}, waitFor("GoogleGameServicesPic"));
			assertArrayEquals(new byte[] {1}, Files.readAllBytes(fresh.toPath()));
			File old = new File(dir, "p2.jpg");
			Files.write(old.toPath(), new byte[] {2});
			// Two days old, so it is fetched again and rewritten as a JPEG, whose first bytes are
			// 0xFF 0xD8.
			old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
			send("GOOGLE_GAME_SERVICES_GET_PICTURE", "p2", url, dir, 8L, "u2");
			assertArrayEquals(new Object[] {"GoogleGameServicesPic", 8L, "u2", "p2", dir + "/p2.jpg"}, waitFor("GoogleGameServicesPic"));
			byte[] jpg = Files.readAllBytes(old.toPath());
			assertEquals((byte) 0xFF, jpg[0]);
			assertEquals((byte) 0xD8, jpg[1]);
			// A single hit shows that only p2 was downloaded.
			assertEquals(1, hits.get());
		}
		finally
		{
			// Stopped in finally, so the server does not outlive a failing test.
			srv.stop(0);
		}
	}

	@Test
	public void share()
	{
		signIn();
		send("GOOGLE_GAME_SERVICES_SHARE", "hi", "http://u");
		// Share opens ACTION_SEND with code 667; RESULT_OK replies true and RESULT_CANCELED
		// replies false.
		assertEquals("hi", screen(667, Intent.ACTION_SEND).intent.getStringExtra(Intent.EXTRA_TEXT));
		mActivity.onActivityResult(667, RESULT_OK, null);
		assertArrayEquals(new Object[] {"GOOGLE_GAME_SERVICES_SHARE_RESULT", true}, waitFor("GOOGLE_GAME_SERVICES_SHARE_RESULT"));
		mActivity.onActivityResult(667, RESULT_CANCELED, null);
		assertArrayEquals(new Object[] {"GOOGLE_GAME_SERVICES_SHARE_RESULT", false}, waitFor("GOOGLE_GAME_SERVICES_SHARE_RESULT"));
	}

	@Test
	public void questsAndEvents()
	{
		QuestEntity done = quest("q1", 4, "e0", "gold");
		sQuests.add(done);
		sQuests.add(quest("q2", 2, "e0", "x"));
		sQuests.add(quest("q4", 2, "e0", "x"));
		sQuests.add(quest("q3", 3, "e1", "gem"));
		signIn();
		send("GOOGLE_GAME_SERVICES_SHOW_QUESTS");
		screen(668, "com.google.android.gms.games.SHOW_QUESTS");
		// Picking q2 claims nothing, as the final check that no second claim message arrives
		// confirms; only picking the quest in state 4 claims its milestone.
		mActivity.onActivityResult(668, RESULT_OK, new Intent().putExtra("quest", quest("q2", 2, "e0", "x")));
		mActivity.onActivityResult(668, RESULT_OK, new Intent().putExtra("quest", done));
		assertArrayEquals(new Object[] {"GOOGLE_GAME_SERVICES_MILESTONE_CLAIMED", "q1", "gold", 100L}, waitFor("GOOGLE_GAME_SERVICES_MILESTONE_CLAIMED"));
		// One quest matches selector 101 until COMPLETE_QUEST on q1 removes it.
		assertEquals(1, unclaimed());
		send("GOOGLE_GAME_SERVICES_COMPLETE_QUEST", "q1", "m");
		assertEquals(0, unclaimed());
		send("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS", "cb");
		// The reply carries a count of 2 for the seeded quests and echoes the callback name "cb".
		assertArrayEquals(new Object[] {"GOOGLE_GAME_SERVICES_ACTIVE_QUESTS_RESULT", 2, "cb"}, waitFor("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS_RESULT"));
		// Raising e1, the event q3's milestone is tied to, to 2 leads to a quest-complete reply
		// carrying q3's reward.
		send("GOOGLE_GAME_SERVICES_INCREMENT_EVENT", "e1", 2);
		assertEquals(Long.valueOf(2), sEventCounts.get("e1"));
		assertArrayEquals(new Object[] {"GoogleGameServicesQuestComplete", "q3", "gem"}, waitFor("GoogleGameServicesQuestComplete"));
		assertFalse(queuedNames().contains("GOOGLE_GAME_SERVICES_MILESTONE_CLAIMED"));
	}

	private int unclaimed()
	{
		// n[0] is read right after setResultCallback, so this relies on the callback having run
		// before setResultCallback returns; otherwise it would return 0.
		int[] n = {0};
		Quests.load(mActivity.gmsGetApiClient(), new int[] {101}, 0, false).setResultCallback(r -> n[0] = r.getQuests().getCount());
		return n[0];
	}

	@Test
	public void notSignedInDoesNothing()
	{
		sQuests.add(quest("q3", 3, "e1", "gem"));
		Plus.sVisiblePeople.add(new Person("f1", "Bob", "http://b"));
		// Makes sure the host is signed out before every other command is tried.
		send("GOOGLE_GAME_SERVICES_SIGN_OUT");
		send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "full", 1f);
		send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "lb", 5f);
		for (String s : new String[] {"ACHIEVEMENTS", "LEADERBOARDS", "LEADERBOARD", "QUESTS"})
			send("GOOGLE_GAME_SERVICES_SHOW_" + s, "lb");
		send("GOOGLE_GAME_SERVICES_SHARE", "hi", "http://u");
		send("GOOGLE_GAME_SERVICES_GET_FRIENDS", 42L, "ud");
		send("GOOGLE_GAME_SERVICES_INCREMENT_EVENT", "e1", 2);
		send("GOOGLE_GAME_SERVICES_COMPLETE_QUEST", "q3", "m");
		send("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS", "cb");
		mActivity.onActivityResult(668, RESULT_CANCELED, null);
		// With no player, this sign-in must leave the host signed out.
		sPlayer = null;
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		assertEquals(false, send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
		assertTrue(sUnlockedAchievements.isEmpty() && sBestScores.isEmpty() && sEventCounts.isEmpty());
		// No command while signed out sent anything to native code.
		assertEquals(java.util.List.of(), queuedNames());
	}
}
