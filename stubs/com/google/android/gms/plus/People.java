// Stand-in for Google+ services' People API over the host data Plus.sVisiblePeople; see README.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.*;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.model.people.*;
import java.util.Collections;

public final class People {
	// Everyone comes in one page, so pageToken is not used.
	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient c, String pageToken) {
		boolean ok = c.isConnected();
		PersonBuffer people = new PersonBuffer(ok ? Plus.sVisiblePeople : Collections.<Person>emptyList());
		Status status = new Status(ok ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(status, people));
	}

	// The signed-in player as a Person without an image; null when not connected.
	public Person getCurrentPerson(GoogleApiClient c) {
		Player p = Games.Players.getCurrentPlayer(c);
		return p == null ? null : new Person(Games.Players.getCurrentPlayerId(c), p.getDisplayName(), null);
	}

	public static final class LoadPeopleResult implements Result {
		private final Status mStatus;
		private final PersonBuffer mPeople;

		LoadPeopleResult(Status status, PersonBuffer people) {
			mStatus = status;
			mPeople = people;
		}

		public Status getStatus() { return mStatus; }

		public PersonBuffer getPersonBuffer() { return mPeople; }
	}
}
