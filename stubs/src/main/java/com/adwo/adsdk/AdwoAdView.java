package com.adwo.adsdk;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the Adwo SDK (an ad service, not rebuilt): a banner placeholder with the publisher
 * id it was given; once a listener is set it answers on the main looper, an ad for an id, a
 * failure without one.
 */
public class AdwoAdView extends Placeholder {

	private static final int COLOR = Color.rgb(0xe6, 0x5c, 0x00);
	private final String pid;
	private AdListener listener;

	public AdwoAdView(Context context, String pid, boolean testMode, int refresh) {
		super(context, "Adwo", COLOR);
		this.pid = pid;
		show(pid + (testMode ? " (test)" : ""));
	}

	/** The placeholder keeps the network's colour whatever colour the adapter asks for. */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(COLOR);
	}

	public void setListener(AdListener adListener) {
		listener = adListener;
		if (adListener == null) {
			return;
		}
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(pid)) {
					listener.onFailedToReceiveAd(AdwoAdView.this, new ErrorCode("no publisher id"));
				} else {
					listener.onReceiveAd(AdwoAdView.this);
				}
			}
		});
	}
}
