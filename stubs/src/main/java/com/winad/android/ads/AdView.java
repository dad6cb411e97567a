package com.winad.android.ads;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the WinAd SDK (an ad service, not rebuilt): a banner placeholder with the publish id
 * and test mode it was given; asked for an ad it answers on the main looper, an ad for an id, a
 * failure without one.
 */
public class AdView extends Placeholder {

	private static final int COLOR = Color.rgb(0xff, 0xc1, 0x07);
	private String publishId = "";
	private boolean testMode;
	private ADListener listener;

	public AdView(Context context, int alpha, int backgroundColor, int textColor, int interval, boolean flag) {
		super(context, "WinAd", COLOR);
	}

	/** The placeholder keeps the network's colour whatever colour the adapter asks for. */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(COLOR);
	}

	public void setPublishId(String id) {
		publishId = id;
	}

	public void setRequestInterval(int interval) {
	}

	public void setListener(ADListener adListener) {
		listener = adListener;
	}

	public void setTestMode(boolean test) {
		testMode = test;
	}

	public void requestFreshAd() {
		final String id = publishId;
		show(id + (testMode ? " (test)" : ""));
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(id)) {
					listener.onFailedToReceiveAd(AdView.this);
				} else {
					listener.onReceiveAd(AdView.this);
				}
			}
		});
	}
}
