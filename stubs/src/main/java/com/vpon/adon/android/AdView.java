package com.vpon.adon.android;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the Vpon SDK (an ad service, not rebuilt): a placeholder with the license key and
 * platform it was given; once shown in a window it answers on the main looper, an ad for a
 * non-empty key, a failure otherwise.
 */
public class AdView extends Placeholder {

	private String licenseKey = "";
	private AdListener listener;

	public AdView(Context context) {
		super(context, "Vpon", Color.rgb(0x7f, 0x8c, 0x8d));
	}

	public void setLicenseKey(String key, AdOnPlatform platform, boolean first, boolean second) {
		licenseKey = key;
		show(platform + " " + key);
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
				if (!isEmpty(licenseKey)) {
					listener.onRecevieAd(AdView.this);
				} else {
					listener.onFailedToRecevieAd(AdView.this);
				}
			}
		});
	}
}
