package com.wqmobile.sdk.widget;

/** Stand-in for the WeiQian SDK (an ad service, not rebuilt): the banner callback. */
public interface WQCallback {
	void didReceiveAd();

	void didFailReceiveAd();
}
