package com.madhouse.android.ads;

import android.content.Context;

/** Stand-in for the SmartMAD SDK (an ad service, not rebuilt): keeps the user's gender and age and the app id. */
public class AdManager {

	static String gender;
	static String age;
	static String applicationId = "";

	public static void setUserGender(String userGender) {
		gender = userGender;
	}

	public static void setUserAge(String userAge) {
		age = userAge;
	}

	public static void setApplicationId(Context context, String id) {
		applicationId = id;
	}
}
