package com.baidu.mobads;

/** Stand-in for the Baidu mobads SDK (an ad service, not rebuilt): its listener. */
public interface AdViewListener {
	void onAdClick();

	void onAdFailed(String msg);

	void onAdReady();

	void onAdShow();

	void onAdSwitch();
}
