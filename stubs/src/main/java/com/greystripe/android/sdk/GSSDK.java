package com.greystripe.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import standin.Placeholder;

/**
 * Stand-in for the Greystripe SDK (an ad service, not rebuilt): keeps the app id; a full-screen ad
 * shows as a placeholder over the activity when the app id is not empty.
 */
public class GSSDK {

	static String appId = "";

	public static GSSDK initialize(Context context, String appId) {
		GSSDK.appId = appId;
		return new GSSDK();
	}

	public boolean displayAd(Activity activity) {
		if (Placeholder.isEmpty(appId)) {
			return false;
		}
		Placeholder ad = new Placeholder(activity, "Greystripe", BannerView.COLOR);
		ad.show("full screen " + appId);
		activity.addContentView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return true;
	}
}
