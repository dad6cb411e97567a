package com.zestadz.android;

/** Stand-in for the ZestADZ SDK (an ad service, not rebuilt): keeps the ad client id. */
public class AdManager {

	static String adclientId = "";

	public static void setadclientId(String id) {
		adclientId = id;
	}
}
