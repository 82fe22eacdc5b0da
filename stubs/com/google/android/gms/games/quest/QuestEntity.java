// Stand-in for Play Games' QuestEntity: a quest with its current milestone, parcelable; see README.
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public final class QuestEntity implements Quest, Parcelable {
	final String mId;
	final String mName;
	int mState; // 2 open, 3 accepted, 4 completed
	final long mStart;
	final Milestone mMilestone;

	public QuestEntity(String id, String name, int state, long startTimestamp, Milestone milestone) {
		mId = id;
		mName = name;
		mState = state;
		mStart = startTimestamp;
		mMilestone = milestone;
	}

	public String getQuestId() { return mId; }

	public Milestone getCurrentMilestone() { return mMilestone; }

	public int getState() { return mState; }

	public long getStartTimestamp() { return mStart; }

	public int describeContents() { return 0; }

	public void writeToParcel(Parcel out, int flags) {
		Milestone m = mMilestone;
		out.writeStringArray(new String[] {mId, mName, m.mId, m.mEventId});
		out.writeLongArray(new long[] {mState, mStart, m.mTarget, m.mProgress, m.mClaimed ? 1 : 0});
		out.writeByteArray(m.mReward);
	}

	public static final Parcelable.Creator<QuestEntity> CREATOR = new Parcelable.Creator<QuestEntity>() {
		public QuestEntity createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			long[] n = in.createLongArray();
			Milestone m = new Milestone(s[2], s[3], n[2], in.createByteArray());
			m.mProgress = n[3];
			m.mClaimed = n[4] != 0;
			return new QuestEntity(s[0], s[1], (int) n[0], n[1], m);
		}

		public QuestEntity[] newArray(int size) { return new QuestEntity[size]; }
	};
}
