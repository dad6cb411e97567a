package com.vpon.adon.android;

/** Stand-in for the Vpon SDK (an ad service, not rebuilt): its listener, in the SDK's spelling. */
public interface AdListener {
	void onRecevieAd(AdView adView);

	void onFailedToRecevieAd(AdView adView);
}
