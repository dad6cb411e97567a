package com.adwo.adsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import standin.Placeholder;

/**
 * Stand-in for the Adwo SDK (an ad service, not rebuilt): the SDK's Activity that shows the
 * full-screen ad handed over in the "FSAd" extra, as a full-screen placeholder.
 */
public class AdwoSplashAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FSAd ad = (FSAd) getIntent().getSerializableExtra("FSAd");
		Placeholder view = new Placeholder(this, "Adwo", Color.rgb(0xe6, 0x5c, 0x00));
		view.show("full screen " + (ad == null ? "" : ad.pid));
		setContentView(view);
	}
}
