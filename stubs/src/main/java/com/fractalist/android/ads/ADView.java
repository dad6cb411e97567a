package com.fractalist.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import standin.Placeholder;

/**
 * Stand-in for the Fractalist SDK (an ad service, not rebuilt): a placeholder with the publish id
 * set on the class; asked for an ad once it answers on the main looper, an ad for an id, a
 * failure without one. It does not refresh.
 */
public class ADView extends Placeholder {

	private static final int COLOR = Color.rgb(0x00, 0x83, 0x8f);
	static String publishId = "";
	private AdStatusListener listener;

	public ADView(Context context) {
		super(context, "Fractal", COLOR);
	}

	public static void setPublishId(String id) {
		publishId = id;
	}

	/** The placeholder keeps the network's colour whatever colour the adapter asks for. */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(COLOR);
	}

	public void setStateHander(Handler handler) {
	}

	public void setFreshInterval(int millis) {
	}

	public void setShowCloseButton(boolean show) {
	}

	public void setFadeImage(boolean fade) {
	}

	public void setAdStatusListener(AdStatusListener adListener) {
		listener = adListener;
	}

	public void setFullScreenAdCloseListener(FullScreenAdCloseListener closeListener) {
	}

	public void getAdOnce() {
		final String id = publishId;
		show(id);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(id)) {
					listener.onFail();
				} else {
					listener.onReceiveAd();
				}
			}
		});
	}
}
