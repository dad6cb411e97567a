package com.adzhidian.sundry;

/** Stand-in for the Zhidian SDK (an ad service, not rebuilt): the banner listener. */
public interface AdListener {
	void onReceiveAd();

	void onFailedToReceiveAd();
}
