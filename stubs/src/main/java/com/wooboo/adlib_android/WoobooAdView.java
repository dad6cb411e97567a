package com.wooboo.adlib_android;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the WooBoo SDK (an ad service, not rebuilt): a placeholder with the key and the
 * test mode it was given; once shown in a window it answers on the main looper, an ad for a
 * non-empty key, a failure otherwise.
 */
public class WoobooAdView extends Placeholder {

	private final String key;
	private AdListener listener;

	public WoobooAdView(Context context, String key, int bgColor, int fgColor, boolean testMode, int interval) {
		super(context, "WooBoo", Color.rgb(0xd3, 0x54, 0x00));
		this.key = key;
		show(key + (testMode ? " test" : ""));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFirstAttach() {
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (!isEmpty(key)) {
					listener.onReceiveAd(WoobooAdView.this);
				} else {
					listener.onFailedToReceiveAd(WoobooAdView.this);
				}
			}
		});
	}
}
