package com.madhouse.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import standin.Placeholder;

/**
 * Stand-in for the SmartMAD SDK (an ad service, not rebuilt): a placeholder with the ad space id,
 * the test flag and the gender and age from AdManager; once shown in a window it answers on the
 * main looper, event 1 (an ad) for a non-empty ad space id, event 0 (none) otherwise.
 */
public class AdView extends Placeholder {

	private final String adSpaceId;
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs, int defStyle, String adSpaceId, int interval, int first, int second, boolean test) {
		super(context, "SmartMAD", Color.rgb(0xf3, 0x9c, 0x12));
		this.adSpaceId = adSpaceId;
		show(AdManager.applicationId + " " + adSpaceId + (test ? " test" : "") + (AdManager.gender == null ? "" : " " + AdManager.gender) + (AdManager.age == null ? "" : " age " + AdManager.age));
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFirstAttach() {
		answer(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdEvent(AdView.this, isEmpty(adSpaceId) ? 0 : 1);
				}
			}
		});
	}
}
