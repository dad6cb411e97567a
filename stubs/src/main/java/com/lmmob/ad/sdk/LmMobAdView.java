package com.lmmob.ad.sdk;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the LmMob SDK (an ad service, not rebuilt): a banner placeholder with the key set
 * through LmMobEngine; once a listener is set it answers on the main looper, an ad for a key, a
 * failure without one.
 */
public class LmMobAdView extends Placeholder {

	private LmMobAdRequestListener listener;

	public LmMobAdView(Context context) {
		super(context, "LmMob", Color.rgb(0x55, 0x6b, 0x2f));
	}

	public void setAdRequestListener(LmMobAdRequestListener adListener) {
		listener = adListener;
		if (adListener == null) {
			return;
		}
		final String key = LmMobEngine.key;
		show(key);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(key)) {
					listener.adRecieveFailure();
				} else {
					listener.adRecieveSuccess();
				}
			}
		});
	}
}
