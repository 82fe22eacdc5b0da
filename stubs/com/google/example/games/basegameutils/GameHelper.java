// Stand-in for Google's BaseGameUtils sample GameHelper: owns the GoogleApiClient and signs in; see README.
package com.google.example.games.basegameutils;

import android.app.Activity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
		void onSignOutCompleted();
	}

	private final Activity mActivity;
	private final int mClients; // 1 games, 2 plus
	private GameHelperListener mListener;
	private GoogleApiClient mClient;
	private int mMaxAutoSignIns = 3;
	private int mAutoSignIns;
	private boolean mSignedIn; // signed in, and not signed out since

	public GameHelper(Activity activity, int clients) {
		mActivity = activity;
		mClients = clients;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		GoogleApiClient.Builder b = new GoogleApiClient.Builder(mActivity);
		if ((mClients & 1) != 0) b.addApi(Games.API, Games.GamesOptions.builder().build()).addScope(Games.SCOPE_GAMES);
		if ((mClients & 2) != 0) b.addApi(Plus.API);
		mClient = b.build();
	}

	public GoogleApiClient getApiClient() { return mClient; }

	public void setMaxAutoSignInAttempts(int max) { mMaxAutoSignIns = max; }

	public boolean isSignedIn() { return mClient.isConnected(); }

	// A user's sign-in also lets auto sign-in try again.
	public void beginUserInitiatedSignIn() {
		mAutoSignIns = 0;
		mSignedIn = connect();
	}

	public void signOut() {
		Games.signOut(mClient);
		HOTHEADUserSignedOut();
	}

	// The player signed out (from a Games screen, or through signOut); no more auto sign-in.
	public void HOTHEADUserSignedOut() {
		mAutoSignIns = Integer.MAX_VALUE;
		mSignedIn = false;
		mClient.disconnect();
		mListener.onSignOutCompleted();
	}

	// A player who signed in is reconnected; else auto sign-in, where only failed attempts count against the maximum.
	public void onStart(Activity activity) {
		if (mSignedIn) connect();
		else if (mAutoSignIns < mMaxAutoSignIns && !(mSignedIn = connect())) mAutoSignIns++;
	}

	public void onStop() { mClient.disconnect(); }

	private boolean connect() {
		// Listeners are called before connect returns, where the sample's helper reports from
		// asynchronous connection callbacks and may first start a resolution screen.
		mClient.connect();
		if (mClient.isConnected()) mListener.onSignInSucceeded();
		else mListener.onSignInFailed();
		return mClient.isConnected();
	}
}
