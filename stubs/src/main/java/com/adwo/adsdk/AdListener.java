package com.adwo.adsdk;

/** Stand-in for the Adwo SDK (an ad service, not rebuilt): the banner listener. */
public interface AdListener {
	void onReceiveAd(AdwoAdView adView);

	void onFailedToReceiveAd(AdwoAdView adView, ErrorCode errorCode);
}
