package com.adzhidian.view;

import android.content.Context;
import android.graphics.Color;

import com.adzhidian.sundry.AdListener;

import standin.Placeholder;

/**
 * Stand-in for the Zhidian SDK (an ad service, not rebuilt): a banner placeholder with the key set
 * through ZhidianManager; once a listener is set it answers on the main looper, an ad for a key, a
 * failure without one.
 */
public class AdView extends Placeholder {

	private AdListener listener;

	public AdView(Context context) {
		super(context, "Zhidian", Color.rgb(0xad, 0x14, 0x57));
	}

	public void setReceiveAdListener(AdListener adListener) {
		listener = adListener;
		if (adListener == null) {
			return;
		}
		final String key = ZhidianManager.key;
		show(key);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(key)) {
					listener.onFailedToReceiveAd();
				} else {
					listener.onReceiveAd();
				}
			}
		});
	}
}
