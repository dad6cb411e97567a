package com.baidu.mobads;

import android.content.Context;
import android.view.ViewGroup;

import standin.Placeholder;

/**
 * Stand-in for the Baidu mobads SDK (an ad service, not rebuilt): makes the ad view and answers
 * on the main looper, ready for a set app id and secret, failed otherwise.
 */
public class AdService {

	private final AdView adView;

	public AdService(Context context, AdType type, ViewGroup parent, ViewGroup.LayoutParams params, final AdViewListener listener) {
		adView = new AdView(context, type, listener);
		final boolean ready = !Placeholder.isEmpty(AdView.appSid) && !Placeholder.isEmpty(AdView.appSec);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (ready) {
					listener.onAdReady();
				} else {
					listener.onAdFailed("no app id");
				}
			}
		});
	}

	public AdView requestAdView() {
		return adView;
	}
}
