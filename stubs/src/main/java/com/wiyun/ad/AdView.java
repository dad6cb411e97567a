package com.wiyun.ad;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the WiYun SDK (an ad service, not rebuilt): a placeholder with the resource id and
 * the test mode it was given; it answers requestAd on the main looper, an ad for a non-empty
 * resource id, a failure otherwise.
 */
public class AdView extends Placeholder {

	public interface AdListener {
		void onAdLoaded();

		void onAdLoadFailed();

		void onAdClicked();

		void onExitButtonClicked();
	}

	private String resId = "";
	private boolean testMode;
	private int testAdType;
	private AdListener listener;

	public AdView(Context context) {
		super(context, "WiYun", Color.rgb(0x16, 0xa0, 0x85));
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setTestAdType(int type) {
		testAdType = type;
	}

	public void requestAd() {
		show(resId + (testMode ? " test " + testAdType : ""));
		final boolean ready = !isEmpty(resId);
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.onAdLoaded();
				} else {
					listener.onAdLoadFailed();
				}
			}
		});
	}
}
