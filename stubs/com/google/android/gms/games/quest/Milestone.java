// Stand-in for Play Games services' Milestone: reach target events of one kind to earn the reward; see README.
package com.google.android.gms.games.quest;

public final class Milestone {
	final String mId;
	final String mEventId;
	final long mTarget;
	final byte[] mReward;
	long mProgress;
	boolean mClaimed;

	public Milestone(String id, String eventId, long targetCount, byte[] rewardData) {
		mId = id;
		mEventId = eventId;
		mTarget = targetCount;
		mReward = rewardData;
	}

	public byte[] getCompletionRewardData() { return mReward; }
}
