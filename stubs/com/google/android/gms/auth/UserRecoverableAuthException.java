// Stand-in for Play services' UserRecoverableAuthException: carries the consent screen's Intent; see README.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() { return new Intent(mIntent); }
}
