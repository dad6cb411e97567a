/*
 * Values are static and last for the process; targeting() joins the non-null ones in a fixed
 * order, so with only birthday 19900115 and postal code 100080 set it gives " 19900115 100080".
 */
package com.adchina.android.ads;

/**
 * Stand-in for the AdChina SDK (an ad service, not rebuilt): the settings. It keeps the targeting
 * and the full-screen ad space id, which its ads show; the other settings change nothing here.
 */
public class AdManager {

	static String appName;
	static String contentTargeting;
	static String birthday;
	static String postalCode;
	static String telephoneNumber;
	static String fullScreenAdspaceId = "";

	public static void setDebugMode(boolean debug) {
	}

	public static void setLogMode(boolean log) {
	}

	public static void setRefershinterval(int seconds) {
	}

	public static void setAppName(String name) {
		appName = name;
	}

	public static void setContentTargeting(String keywords) {
		contentTargeting = keywords;
	}

	public static void setBirthday(String day) {
		birthday = day;
	}

	public static void setPostalCode(String code) {
		postalCode = code;
	}

	public static void setTelephoneNumber(String number) {
		telephoneNumber = number;
	}

	public static void setResolution(String resolution) {
	}

	public static void setLoadingImg(int resId) {
	}

	public static void setFullScreenTimerTextColor(int color) {
	}

	public static void setShowFullScreenTimer(boolean show) {
	}

	public static void setFullScreenAdspaceId(String id) {
		fullScreenAdspaceId = id;
	}

	public static void setVideoAdspaceId(String id) {
	}

	public static void setCloseImg(int resId) {
	}

	/** The targeting that was set, for the ads' text. */
	static String targeting() {
		String text = "";
		for (String value : new String[] { appName, contentTargeting, birthday, postalCode, telephoneNumber }) {
			if (value != null) {
				text += " " + value;
			}
		}
		return text;
	}
}
