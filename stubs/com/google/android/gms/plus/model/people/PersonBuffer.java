// Stand-in for Google+ services' PersonBuffer: a copy of a list of people, emptied by close(); see README.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {
	private final List<Person> mPeople;

	public PersonBuffer(List<Person> people) { mPeople = new ArrayList<Person>(people); }

	public int getCount() { return mPeople.size(); }

	public Person get(int i) { return mPeople.get(i); }

	public void close() { mPeople.clear(); }
}
