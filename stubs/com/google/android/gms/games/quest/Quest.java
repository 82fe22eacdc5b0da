// Stand-in for Play Games services' Quest; see README.
package com.google.android.gms.games.quest;

public interface Quest {
	String getQuestId();

	Milestone getCurrentMilestone();
}
