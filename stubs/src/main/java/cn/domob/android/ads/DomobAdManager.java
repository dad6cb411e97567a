/*
 * DomobAdView.requestFreshAd reads these when called; null targeting adds nothing.
 */
package cn.domob.android.ads;

import java.util.GregorianCalendar;

/** Stand-in for the Domob SDK (an ad service, not rebuilt): keeps the publisher id and the targeting. */
public class DomobAdManager {

	static String publisherId = "";
	static String gender;
	static GregorianCalendar birthday;
	static String postalCode;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static void setGender(String userGender) {
		gender = userGender;
	}

	public static void setBirthday(GregorianCalendar date) {
		birthday = date;
	}

	public static void setPostalCode(String code) {
		postalCode = code;
	}
}
