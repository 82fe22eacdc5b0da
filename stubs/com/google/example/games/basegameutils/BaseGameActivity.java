// Stand-in for Google's BaseGameUtils sample BaseGameActivity: hands sign-in to a GameHelper; see README.
package com.google.example.games.basegameutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Unlike the sample, onActivityResult is not passed to the helper, so results from resolution
 * screens reach only subclasses.
 */
public abstract class BaseGameActivity extends FragmentActivity implements GameHelper.GameHelperListener {
	private GameHelper mHelper;
	private int mRequestedClients = 1; // bit 1 games, bit 2 plus

	protected void setRequestedClients(int clients) { mRequestedClients = clients; }

	public GameHelper getGameHelper() { return mHelper; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new GameHelper(this, mRequestedClients);
		mHelper.setup(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	protected GoogleApiClient getApiClient() { return mHelper.getApiClient(); }

	protected boolean isSignedIn() { return mHelper.isSignedIn(); }

	protected void beginUserInitiatedSignIn() { mHelper.beginUserInitiatedSignIn(); }

	protected void signOut() { mHelper.signOut(); }
}
