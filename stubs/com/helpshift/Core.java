// Stand-in for the Helpshift SDK's Core: keeps the provider, install credentials and config in memory.
package com.helpshift;

import android.app.Application;
import com.helpshift.exceptions.InstallException;
import java.util.Map;

public class Core {
	public static All provider;
	public static String apiKey, domain, appId;
	public static Map<String, Object> config;

	public static void init(All all) {
		provider = all;
	}

	/**
	 * The Application argument is ignored in this stub, unlike the Helpshift SDK, whose install
	 * uses it to set itself up.
	 */
	public static void install(Application app, String apiKey, String domain, String appId, Map<String, Object> config) throws InstallException {
		if (empty(apiKey) || empty(domain) || empty(appId))
			throw new InstallException("apiKey, domain and appId must be non-empty");
		Core.apiKey = apiKey;
		Core.domain = domain;
		Core.appId = appId;
		Core.config = config;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
