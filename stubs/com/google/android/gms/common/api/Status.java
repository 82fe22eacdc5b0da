// Stand-in for Play services' Status: a status code; see README.
package com.google.android.gms.common.api;

public final class Status {
	private final int mCode;

	public Status(int code) { mCode = code; }

	public int getStatusCode() { return mCode; }

	public boolean isSuccess() { return mCode == CommonStatusCodes.SUCCESS; }

	@Override
	public String toString() { return "Status{statusCode=" + mCode + "}"; }
}
