// Stand-in for Play Games services' Player: a plain id and display name; see README.
package com.google.android.gms.games;

public class Player {
	final String mId;
	private final String mName;

	public Player(String playerId, String displayName) {
		mId = playerId;
		mName = displayName;
	}

	public String getDisplayName() { return mName; }
}
