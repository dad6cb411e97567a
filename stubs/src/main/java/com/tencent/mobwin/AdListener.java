package com.tencent.mobwin;

/** Stand-in for the MobWIN SDK (an ad service, not rebuilt): the banner listener. */
public interface AdListener {
	void onReceiveAd();

	void onReceiveFailed(int errorId);

	void onAdClick();
}
