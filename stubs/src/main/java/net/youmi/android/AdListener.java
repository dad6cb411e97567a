package net.youmi.android;

/** Stand-in for the Youmi SDK (an ad service, not rebuilt): its listener. */
public interface AdListener {
	void onReceiveAd(AdView adView);

	void onConnectFailed(AdView adView);
}
