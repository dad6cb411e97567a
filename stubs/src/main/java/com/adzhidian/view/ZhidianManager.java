package com.adzhidian.view;

/** Stand-in for the Zhidian SDK (an ad service, not rebuilt): holds the app key. */
public class ZhidianManager {

	static String key = "";

	public static void init(String appKey) {
		key = appKey;
	}
}
