package com.zestadz.android;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the ZestADZ SDK (an ad service, not rebuilt): a placeholder with the ad client id
 * from AdManager; it answers displayAd on the main looper, an ad for a non-empty id, a failure
 * otherwise.
 */
public class ZestADZAdView extends Placeholder {

	public interface ZestADZListener {
		void AdReturned(ZestADZAdView adView);

		void AdFailed(ZestADZAdView adView);
	}

	private ZestADZListener listener;

	public ZestADZAdView(Context context) {
		super(context, "ZestADZ", Color.rgb(0xe6, 0x7e, 0x22));
	}

	public void setListener(ZestADZListener listener) {
		this.listener = listener;
	}

	public void displayAd() {
		final String id = AdManager.adclientId;
		show(id);
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (!isEmpty(id)) {
					listener.AdReturned(ZestADZAdView.this);
				} else {
					listener.AdFailed(ZestADZAdView.this);
				}
			}
		});
	}
}
