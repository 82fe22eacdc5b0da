// Stand-in for Play services' GoogleAuthUtil: the token is a digest of account and scope; see README.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	// Host data: true while the user has not granted the scopes yet, so getToken asks for consent.
	public static boolean sConsentRequired;

	/**
	 * Unlike Play services, this does not throw IllegalStateException when called on the main
	 * thread.
	 */
	public static String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
		if (account == null) throw new GoogleAuthException("BadUsername");
		if (sConsentRequired) throw new UserRecoverableAuthException("NeedPermission",
				new Intent("com.google.android.gms.auth.CONSENT").putExtra("account", account).putExtra("scope", scope));
		return UUID.nameUUIDFromBytes((account + "\n" + scope).getBytes("UTF-8")).toString().replace("-", "");
	}
}
