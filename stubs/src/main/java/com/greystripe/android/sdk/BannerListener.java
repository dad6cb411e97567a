package com.greystripe.android.sdk;

/** Stand-in for the Greystripe SDK (an ad service, not rebuilt): the banner's listener. */
public interface BannerListener {
	void onFailedToReceiveAd(BannerView view);

	void onReceivedAd(BannerView view);
}
