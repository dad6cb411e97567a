package com.wooboo.adlib_android;

/** Stand-in for the WooBoo SDK (an ad service, not rebuilt): its listener. */
public interface AdListener {
	void onReceiveAd(Object adView);

	void onFailedToReceiveAd(Object adView);
}
