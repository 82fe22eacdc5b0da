// Stand-in for Play services' PendingResult: holds a result that is already there; see README.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) { mResult = result; }

	public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(mResult); }

	// The transform runs only on success; its own PendingResult is not followed.
	public void then(ResultTransform<? super R, ?> transform) {
		if (mResult.getStatus().isSuccess()) transform.onSuccess(mResult);
	}
}
