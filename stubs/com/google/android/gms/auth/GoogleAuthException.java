// Stand-in for Play services' GoogleAuthException; see README.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) { super(message); }
}
