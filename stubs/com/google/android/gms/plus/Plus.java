// Stand-in for Google+ services' Plus entry point: account name and circles come from host data; see README.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;
import java.util.ArrayList;
import java.util.List;

public final class Plus {
	public static final Api<Void> API = new Api<Void>();

	// Host data: the signed-in account's name and the people in the player's circles.
	public static String sAccountName;
	public static final List<Person> sVisiblePeople = new ArrayList<Person>();

	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected");
			return sAccountName;
		}
	}
}
