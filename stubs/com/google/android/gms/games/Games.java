// Stand-in for Play Games' Games entry point: player, achievements, scores, events, quests in memory; see README.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.*;
import com.google.android.gms.games.quest.*;
import java.util.*;

public final class Games {
	public static final Api<GamesOptions> API = new Api<GamesOptions>();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	// Host data: the player signed in on the device (null: sign-in fails), then the state the calls change.
	public static Player sPlayer;
	public static final Set<String> sUnlockedAchievements = new HashSet<String>();
	public static final Map<String, Long> sBestScores = new HashMap<String, Long>();
	public static final Map<String, Long> sEventCounts = new HashMap<String, Long>();
	public static final List<QuestEntity> sQuests = new ArrayList<QuestEntity>();

	public static final PlayersApi Players = new PlayersApi();
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final Quests.EventsApi Events = new Quests.EventsApi();
	public static final Quests Quests = new Quests();

	private static final String UI = "com.google.android.gms.games."; // screen intents' action prefix

	/**
	 * Only disconnects and returns nothing, where Play's signOut returns a PendingResult<Status>;
	 * a later connect signs straight back in while sPlayer is set.
	 */
	public static void signOut(GoogleApiClient client) { client.disconnect(); }

	public static final class GamesOptions {
		public static Builder builder() { return new Builder(); }

		public static final class Builder {
			public GamesOptions build() { return new GamesOptions(); }
		}
	}

	public static final class PlayersApi {
		public Player getCurrentPlayer(GoogleApiClient c) { return c.isConnected() ? sPlayer : null; }

		public String getCurrentPlayerId(GoogleApiClient c) {
			Player p = getCurrentPlayer(c);
			return p == null ? null : p.mId;
		}
	}

	public static final class AchievementsApi {
		public void unlock(GoogleApiClient c, String id) { if (c.isConnected()) sUnlockedAchievements.add(id); }

		public Intent getAchievementsIntent(GoogleApiClient c) { return new Intent(UI + "SHOW_ACHIEVEMENTS"); }
	}

	public static final class LeaderboardsApi {
		// Keeps the highest score submitted to each leaderboard.
		public void submitScore(GoogleApiClient c, String id, long score) {
			Long best = sBestScores.get(id);
			// The higher score always wins here, where Play honours each leaderboard's score
			// order, in which lower can be better, and also keeps daily and weekly bests.
			if (c.isConnected() && (best == null || score > best)) sBestScores.put(id, score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient c) { return new Intent(UI + "SHOW_LEADERBOARDS"); }

		public Intent getLeaderboardIntent(GoogleApiClient c, String id) {
			return new Intent(UI + "SHOW_LEADERBOARD").putExtra("leaderboardId", id);
		}
	}
}
