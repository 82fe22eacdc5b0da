/*
 * Compile-time constants read across the game: int switches, the SKUs consumed after purchase, and
 * the keys and ids for billing, Google services and each third-party SDK, with separate dev and
 * prod values. Because they are static final primitives and strings, javac copies their values
 * into the classes that use them, so changing one needs those callers recompiled.
 */
package com.privera.android.horque;

/**
 * Build switches and service credentials of the game. The values here are placeholders: a release
 * build puts its own in. Int switches are 1 for on.
 */
public class HorqueGameSwitches
{
	/**
	 * Callers test switches with == 1, as IsDevServer does, so any other value counts as off.
	 */
	public static final int HORQUE_GOOGLE_BILLING = 1;
	public static final int HORQUE_GCM = 1;
	public static final int HORQUE_API_LEVEL_23 = 1;
	// 1 while the game talks to its development servers (sandbox and dev keys below).
	public static final int HORQUE_DEV_SERVER = 1;

	// SKUs that are consumed after purchase; every other SKU is kept for good.
	public static final String[] HORQUE_CONSUMABLE_SKUS = { "gems_10", "gems_50" };

	/**
	 * Passed to IabHelper's constructor, which does not keep it.
	 */
	public static final String HORQUE_GOOGLE_BILLING_KEY = "placeholder-billing-public-key";
	public static final String HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY = "000000000000.apps.example";
	public static final String HORQUE_GCM_ID = "000000000000";

	public static final String HORQUE_HELPSHIFT_API_KEY = "placeholder-helpshift-key";
	public static final String HORQUE_HELPSHIFT_DOMAIN = "placeholder.helpshift.example";
	public static final String HORQUE_HELPSHIFT_APP_ID = "placeholder_platform_0000";

	public static final String HORQUE_KIIP_KEY = "placeholder-kiip-key";
	public static final String HORQUE_KIIP_SECRET = "placeholder-kiip-secret";
	public static final String HORQUE_KIIP_MOMENT_ID = "level_complete";

	public static final String HORQUE_KOCHAVA_APP_ID = "kohorque-placeholder";

	public static final String HORQUE_SUPERSONIC_APPKEY_DEV = "placeholder-dev-appkey";
	public static final String HORQUE_SUPERSONIC_APPKEY_PROD = "placeholder-prod-appkey";

	// Swrve app ids are decimal integer strings.
	public static final String HORQUE_SWRVE_APPID_SANDBOX = "1001";
	public static final String HORQUE_SWRVE_API_KEY_SANDBOX = "placeholder-swrve-sandbox-key";
	public static final String HORQUE_SWRVE_APPID_PROD = "1002";
	public static final String HORQUE_SWRVE_API_KEY_PROD = "placeholder-swrve-prod-key";
}
