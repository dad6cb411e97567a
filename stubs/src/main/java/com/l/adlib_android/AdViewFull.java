package com.l.adlib_android;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the LSense SDK (an ad service, not rebuilt): the full-screen ad view, a placeholder
 * that shows its ad when asked for it. It has no listener.
 */
public class AdViewFull extends Placeholder {

	public AdViewFull(Context context) {
		super(context, "LSense", Color.rgb(0x6a, 0x1b, 0x9a));
	}

	public void GetFullAd() {
		show("full screen");
	}
}
