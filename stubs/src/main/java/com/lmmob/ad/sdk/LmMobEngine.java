package com.lmmob.ad.sdk;

/** Stand-in for the LmMob SDK (an ad service, not rebuilt): holds the app key. */
public class LmMobEngine {

	static String key = "";

	public static void init(String appKey) {
		key = appKey;
	}
}
