package com.l.adlib_android;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the LSense SDK (an ad service, not rebuilt): a banner placeholder with the ad id it
 * was given; once a listener is set it answers on the main looper, an ad for an id, a failure
 * for id 0 (no id).
 */
public class AdView extends Placeholder {

	private final int adId;
	private AdListenerEx listener;

	public AdView(Context context, int adId, int color, int backgroundColor, int textColor, int alpha, int option, boolean flag) {
		super(context, "LSense", Color.rgb(0x6a, 0x1b, 0x9a));
		this.adId = adId;
		show(String.valueOf(adId));
	}

	public void setOnAdListenerEx(AdListenerEx adListener) {
		listener = adListener;
		if (adListener == null) {
			return;
		}
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (adId == 0) {
					listener.OnConnectFailed("no ad id");
				} else {
					listener.OnAcceptAd(adId);
				}
			}
		});
	}
}
