package com.google.ads;

import android.app.Activity;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the Google ads SDK (an ad service, not rebuilt): a placeholder with the ad unit id
 * and the request's gender and keywords; it answers a request on the main looper, an ad for a
 * non-empty ad unit id, a failure otherwise.
 */
public class AdView extends Placeholder implements Ad {

	private final String adUnitId;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity, "GoogleAdMob", Color.rgb(0x34, 0xa8, 0x53));
		this.adUnitId = adUnitId;
		show(adUnitId);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		show(adUnitId + (request.gender == null ? "" : " " + request.gender) + (request.keywords == null ? "" : " " + request.keywords));
		// The outcome depends only on whether the ad unit id is empty, and nothing goes to the
		// network, unlike the Google ads SDK, which requests the ad from its servers.
		final boolean ready = !isEmpty(adUnitId);
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.onReceiveAd(AdView.this);
				} else {
					listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_KEY);
				}
			}
		});
	}
}
