// Stand-in for the Kochava SDK's Tracker: tracker state kept in static fields.
package com.kochava.base;

import android.content.Context;
import java.util.UUID;

public class Tracker {
	public static String appGuid, installReferrer;
	public static boolean consentGranted;
	public static int logLevel;
	/** Made once by the first configure; "" before. */
	public static String deviceId = "";

	public static void configure(Configuration config) {
		appGuid = config.appGuid;
		logLevel = config.logLevel;
		if (deviceId.isEmpty()) deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static void setConsentGranted(boolean granted) {
		consentGranted = granted;
	}

	public static class Configuration {
		String appGuid;
		int logLevel;

		public Configuration(Context context) {
		}

		public Configuration setAppGuid(String guid) {
			appGuid = guid;
			return this;
		}

		public Configuration setLogLevel(int level) {
			logLevel = level;
			return this;
		}
	}
}
