package com.fractalist.android.ads;

/** Stand-in for the Fractalist SDK (an ad service, not rebuilt): the ad's listener. */
public interface AdStatusListener {
	void onClick();

	void onFail();

	void onReceiveAd();

	void onRefreshAd();
}
