// Stand-in for Google+ services' PlusShare: builds a plain ACTION_SEND intent; see README.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.plus.model.people.Person;
import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
	public static final class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND);

		/**
		 * The activity is ignored and the intent names no target package, so any share handler may
		 * take it, unlike Play's builder, which aims it at the Google+ app.
		 */
		public Builder(Activity activity) { }

		public Builder setType(String type) { mIntent.setType(type); return this; }

		public Builder setText(CharSequence text) { mIntent.putExtra(Intent.EXTRA_TEXT, text); return this; }

		public Builder setContentUrl(Uri url) { mIntent.putExtra("contentUrl", url); return this; }

		// Only the recipients' ids are recorded; the sender is the signed-in user.
		public Builder setRecipients(Person from, List<Person> to) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Person p : to) ids.add(p.getId());
			mIntent.putStringArrayListExtra("recipientIds", ids);
			return this;
		}

		public Intent getIntent() { return new Intent(mIntent); }
	}
}
