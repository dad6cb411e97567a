package com.winad.android.ads;

/** Stand-in for the WinAd SDK (an ad service, not rebuilt): the banner listener. */
public interface ADListener {
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);
}
