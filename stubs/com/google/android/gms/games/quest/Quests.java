// Stand-in for Play Games' Quests API over the host's quest list Games.sQuests; see README.
package com.google.android.gms.games.quest;

import android.content.Intent;
import com.google.android.gms.common.api.*;
import com.google.android.gms.games.Games;
import java.util.*;

public final class Quests {
	// Registered listeners; public so a test can reset them.
	public static final List<QuestUpdateListener> sListeners = new ArrayList<QuestUpdateListener>();

	public Intent getQuestsIntent(GoogleApiClient c, int[] selectors) {
		return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("selectors", selectors);
	}

	// Like Play services, claim and load throw on a client that is not connected.
	public void claim(GoogleApiClient c, String questId, String milestoneId) {
		if (!c.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected");
		// Returns nothing and skips quests that are not completed or do not match, where Play's
		// claim returns a PendingResult<ClaimMilestoneResult> that carries the outcome.
		for (QuestEntity q : Games.sQuests)
			if (q.mState == 4 && q.mId.equals(questId) && q.mMilestone.mId.equals(milestoneId))
				q.mMilestone.mClaimed = true;
	}

	// Selector 101: completed, not yet claimed. List order, no cache: sort and force change nothing.
	public PendingResult<LoadQuestsResult> load(GoogleApiClient c, int[] selectors, int sort, boolean force) {
		if (!c.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected");
		List<QuestEntity> found = new ArrayList<QuestEntity>();
		for (QuestEntity q : Games.sQuests)
			for (int s : selectors)
				if (s == q.mState || s == 101 && q.mState == 4 && !q.mMilestone.mClaimed) {
					found.add(q);
					break;
				}
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(new Status(CommonStatusCodes.SUCCESS), found));
	}

	public void registerQuestUpdateListener(GoogleApiClient c, QuestUpdateListener l) {
		if (c.isConnected() && !sListeners.contains(l)) sListeners.add(l);
	}

	public static final class LoadQuestsResult implements Result {
		private final Status mStatus;
		private final QuestBuffer mQuests;

		LoadQuestsResult(Status status, List<QuestEntity> quests) {
			mStatus = status;
			mQuests = new QuestBuffer(quests);
		}

		public Status getStatus() { return mStatus; }

		public QuestBuffer getQuests() { return mQuests; }
	}

	public static final class QuestBuffer {
		private final List<QuestEntity> mQuests;

		QuestBuffer(List<QuestEntity> quests) { mQuests = quests; }

		public int getCount() { return mQuests.size(); }
	}

	// The type of Games.Events; it lives here because events advance accepted quests' milestones.
	public static final class EventsApi {
		public void increment(GoogleApiClient c, String eventId, int n) {
			if (!c.isConnected()) return;
			Long count = Games.sEventCounts.get(eventId);
			Games.sEventCounts.put(eventId, (count == null ? 0 : count) + n);
			for (QuestEntity q : new ArrayList<QuestEntity>(Games.sQuests)) {
				Milestone m = q.mMilestone;
				if (q.mState != 3 || !m.mEventId.equals(eventId) || (m.mProgress += n) < m.mTarget) continue;
				q.mState = 4;
				for (QuestUpdateListener l : new ArrayList<QuestUpdateListener>(sListeners)) l.onQuestCompleted(q);
			}
		}
	}
}
