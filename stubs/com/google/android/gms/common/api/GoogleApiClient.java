// Stand-in for Play services' GoogleApiClient: connects at once if a player is signed in (Games.sPlayer); see README.
package com.google.android.gms.common.api;

import android.content.Context;
import com.google.android.gms.games.Games;

public final class GoogleApiClient {
	private boolean mConnected;

	/**
	 * Play's connect returns before connecting and reports through callbacks; here isConnected is
	 * already settled when connect returns.
	 */
	public void connect() { mConnected = mConnected || Games.sPlayer != null; }

	public void disconnect() { mConnected = false; }

	public boolean isConnected() { return mConnected; }

	// APIs and scopes are accepted, not checked: a client reaches every stand-in service.
	public static final class Builder {
		public Builder(Context context) { }

		public Builder addApi(Api<?> api) { return this; }

		public <O> Builder addApi(Api<O> api, O options) { return this; }

		public Builder addScope(Scope scope) { return this; }

		public GoogleApiClient build() { return new GoogleApiClient(); }
	}
}
