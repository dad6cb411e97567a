package net.youmi.android;

/** Stand-in for the Youmi SDK (an ad service, not rebuilt): keeps the app id and the test mode. */
public class AdManager {

	static String appId = "";
	static boolean testMode;

	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode, double versionCode) {
		AdManager.appId = appId;
		AdManager.testMode = testMode;
	}
}
