package com.energysource.szj.embeded;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/** Stand-in for the AdTouch SDK (an ad service, not rebuilt): a placeholder with the package name. */
public class AdView extends Placeholder {

	public AdView(Context context, int kind) {
		super(context, "AdTouch", Color.rgb(0x2c, 0x3e, 0x50));
		show(AdManager.packageName);
		AdManager.adView = this;
	}
}
