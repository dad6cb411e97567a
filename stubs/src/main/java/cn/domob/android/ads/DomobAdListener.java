/*
 * DomobAdView calls only the two fresh-ad callbacks.
 */
package cn.domob.android.ads;

/** Stand-in for the Domob SDK (an ad service, not rebuilt): its listener. */
public interface DomobAdListener {
	void onFailedToReceiveFreshAd(DomobAdView adView);

	void onReceivedFreshAd(DomobAdView adView);

	void onLandingPageClose();

	void onLandingPageOpening();
}
