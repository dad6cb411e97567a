package com.adwo.adsdk;

import android.content.Context;

import standin.Placeholder;

/**
 * Stand-in for the Adwo SDK (an ad service, not rebuilt): loads a full-screen ad and answers on
 * the main looper, an ad for a publisher id, a failure without one.
 */
public class FSAdUtil {

	private static final FSAdUtil instance = new FSAdUtil();
	private SplashAdListener listener;

	public static FSAdUtil getInstance() {
		return instance;
	}

	public void setSplashAdListener(SplashAdListener splashAdListener) {
		listener = splashAdListener;
	}

	public void loadAd(Context context, final String pid, boolean option) {
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(pid)) {
					listener.onFailedToReceiveAd(new ErrorCode("no publisher id"));
				} else {
					listener.onReceiveAd(new FSAd(pid));
				}
			}
		});
	}
}
