package com.tencent.mobwin;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the MobWIN SDK (an ad service, not rebuilt): a banner placeholder with the key and
 * test mode it was given; once a listener is set it answers on the main looper, an ad for a key,
 * a failure without one.
 */
public class AdView extends Placeholder {

	private static final int COLOR = Color.rgb(0x15, 0x65, 0xc0);
	private final String key;
	private AdListener listener;

	public AdView(Context context, String key, boolean testMode) {
		super(context, "MobWIN", COLOR);
		this.key = key;
		show(key + (testMode ? " (test)" : ""));
	}

	/** The placeholder keeps the network's colour whatever colour the adapter asks for. */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(COLOR);
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
		if (adListener == null) {
			return;
		}
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(key)) {
					listener.onReceiveFailed(10);
				} else {
					listener.onReceiveAd();
				}
			}
		});
	}
}
