package com.adwo.adsdk;

/** Stand-in for the Adwo SDK (an ad service, not rebuilt): the full-screen listener. */
public interface SplashAdListener {
	void onReceiveAd(FSAd fsAd);

	void onFailedToReceiveAd(ErrorCode errorCode);
}
