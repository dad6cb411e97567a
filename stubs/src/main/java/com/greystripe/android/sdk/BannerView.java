package com.greystripe.android.sdk;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the Greystripe SDK (an ad service, not rebuilt): a banner placeholder with the app
 * id that GSSDK was initialised with; it answers refresh on the main looper, an ad for a non-empty
 * app id, a failure otherwise.
 */
public class BannerView extends Placeholder {

	static final int COLOR = Color.rgb(0x8e, 0x44, 0xad);

	private BannerListener listener;

	public BannerView(Context context) {
		super(context, "Greystripe", COLOR);
	}

	public void addListener(BannerListener listener) {
		this.listener = listener;
	}

	public void refresh() {
		final String appId = GSSDK.appId;
		show(appId);
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (!isEmpty(appId)) {
					listener.onReceivedAd(BannerView.this);
				} else {
					listener.onFailedToReceiveAd(BannerView.this);
				}
			}
		});
	}
}
