package com.energysource.szj.embeded;

/** Stand-in for the AdTouch SDK (an ad service, not rebuilt): its listener. */
public interface AdListener {
	void receiveAd(AdView adView);

	void failedReceiveAd(AdView adView);
}
