/*
 * BannerAdView calls one of these per non-null setAdListener.
 */
package cn.appmedia.ad;

/** Stand-in for the AppMedia SDK (an ad service, not rebuilt): the banner listener. */
public interface AdViewListener {
	void onReceiveAdFailure(BannerAdView bannerView);

	void onReceiveAdSuccess(BannerAdView bannerView);
}
