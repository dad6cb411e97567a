package com.l.adlib_android;

/** Stand-in for the LSense SDK (an ad service, not rebuilt): the banner listener. */
public interface AdListenerEx {
	void OnAcceptAd(int arg);

	void OnConnectFailed(String message);
}
