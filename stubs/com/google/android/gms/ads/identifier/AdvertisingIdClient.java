// Stand-in for Play services' AdvertisingIdClient: the device's id is host data; see README.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
	// Host data: the device's advertising id and its limit-ad-tracking setting.
	public static String sId = UUID.randomUUID().toString();
	public static boolean sLimitAdTracking = false;

	/**
	 * Unlike Play services, this never throws IllegalStateException when called on the main
	 * thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException { return new Info(); }

	// A snapshot of the host data when it was asked for.
	public static final class Info {
		private final String mId = sId;
		private final boolean mLimit = sLimitAdTracking;

		public String getId() { return mId; }

		public boolean isLimitAdTrackingEnabled() { return mLimit; }
	}
}
