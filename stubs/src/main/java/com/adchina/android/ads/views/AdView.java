/*
 * Each construction and each start() posts one more answer to the listener.
 */
package com.adchina.android.ads.views;

import android.content.Context;
import android.graphics.Color;

import com.adchina.android.ads.AdEngine;

import standin.Placeholder;

/**
 * Stand-in for the AdChina SDK (an ad service, not rebuilt): a banner placeholder with its ad
 * space id and the targeting; it requests an ad when made and on start().
 */
public class AdView extends Placeholder {

	private final String adspaceId;

	public AdView(Context context, String adspaceId, boolean first, boolean second) {
		super(context, "AdChina", Color.rgb(0xc0, 0x39, 0x2b));
		this.adspaceId = adspaceId;
		AdEngine.requestBanner(this, adspaceId);
	}

	public void start() {
		AdEngine.requestBanner(this, adspaceId);
	}
}
