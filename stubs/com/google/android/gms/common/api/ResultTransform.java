// Stand-in for Play services' ResultTransform; see README.
package com.google.android.gms.common.api;

public abstract class ResultTransform<R extends Result, S extends Result> {
	public abstract PendingResult<S> onSuccess(R result);
}
