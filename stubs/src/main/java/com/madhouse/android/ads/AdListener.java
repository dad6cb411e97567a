package com.madhouse.android.ads;

/** Stand-in for the SmartMAD SDK (an ad service, not rebuilt): its listener; event 1 is an ad. */
public interface AdListener {
	void onAdEvent(AdView adView, int event);

	void onAdFullScreenStatus(boolean status);
}
