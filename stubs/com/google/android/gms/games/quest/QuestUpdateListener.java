// Stand-in for Play Games services' QuestUpdateListener; see README.
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
	void onQuestCompleted(Quest quest);
}
