// Stand-in for Play services' CommonStatusCodes; see README.
package com.google.android.gms.common.api;

public final class CommonStatusCodes {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
}
