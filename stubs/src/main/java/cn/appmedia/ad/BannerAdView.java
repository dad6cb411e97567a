/*
 * The request starts in setAdListener; clearing the listener before the posted answer runs drops
 * the callback.
 */
package cn.appmedia.ad;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the AppMedia SDK (an ad service, not rebuilt): a banner placeholder with the app id
 * set through AdManager; once a listener is set it answers on the main looper, an ad for an id, a
 * failure without one.
 */
public class BannerAdView extends Placeholder {

	private AdViewListener listener;

	public BannerAdView(Context context) {
		super(context, "AppMedia", Color.rgb(0x2e, 0x7d, 0x32));
	}

	public void setAdListener(AdViewListener adListener) {
		listener = adListener;
		if (adListener == null) {
			return;
		}
		final String aid = AdManager.aid;
		show(aid);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(aid)) {
					listener.onReceiveAdFailure(BannerAdView.this);
				} else {
					listener.onReceiveAdSuccess(BannerAdView.this);
				}
			}
		});
	}
}
