// Stand-in for Play services' GoogleCloudMessaging: registering needs a connected network; see README.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleCloudMessaging {
	private Context mContext;

	public static GoogleCloudMessaging getInstance(Context context) {
		// Each call makes a new instance, where Play services' getInstance hands back one shared
		// instance.
		GoogleCloudMessaging gcm = new GoogleCloudMessaging();
		gcm.mContext = context;
		return gcm;
	}

	// The id is a digest of the package name and sender ids.
	public String register(String... senderIds) throws IOException {
		NetworkInfo net = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (net == null || !net.isConnected()) throw new IOException("SERVICE_NOT_AVAILABLE");
		String key = mContext.getPackageName() + Arrays.toString(senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
	}
}
