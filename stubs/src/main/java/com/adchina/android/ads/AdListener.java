/*
 * Only the banner and full-screen receive or fail callbacks are called.
 */
package com.adchina.android.ads;

import com.adchina.android.ads.views.AdView;

/** Stand-in for the AdChina SDK (an ad service, not rebuilt): its listener. */
public interface AdListener {
	void onFailedToPlayVideoAd();

	void onReceiveVideoAd();

	void onFailedToReceiveVideoAd();

	void onPlayVideoAd();

	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onFailedToRefreshAd(AdView adView);

	void onRefreshAd(AdView adView);

	void onDisplayFullScreenAd();

	void onEndFullScreenLandpage();

	void onFailedToReceiveFullScreenAd();

	void onReceiveFullScreenAd();

	void onStartFullScreenLandPage();
}
