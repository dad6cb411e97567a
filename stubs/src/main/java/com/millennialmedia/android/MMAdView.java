package com.millennialmedia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup.LayoutParams;

import java.util.Hashtable;

import standin.Placeholder;

/**
 * Stand-in for the Millennial SDK (an ad service, not rebuilt): a placeholder with the ad
 * id, the ad kind and the meta values (targeting) it was given. It answers callForAd on the main
 * looper, an ad for a non-empty ad id, a failure otherwise; a full-screen ad (the constructor
 * without refresh time) shows itself over the activity.
 */
public class MMAdView extends Placeholder {

	public interface MMAdListener {
		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdReturned(MMAdView adView);
	}

	private final Activity activity;
	private final String apid;
	private final String adType;
	private final boolean interstitial;
	private Hashtable<String, String> metaValues;
	private MMAdListener listener;

	public MMAdView(Activity activity, String apid, String adType, int refresh) {
		super(activity, "Millennial", Color.rgb(0x00, 0x7a, 0xcc));
		this.activity = activity;
		this.apid = apid;
		this.adType = adType;
		this.interstitial = false;
	}

	public MMAdView(Activity activity, String apid, String adType, boolean option, Hashtable<String, String> metaValues) {
		super(activity, "Millennial", Color.rgb(0x00, 0x7a, 0xcc));
		this.activity = activity;
		this.apid = apid;
		this.adType = adType;
		this.interstitial = true;
		this.metaValues = metaValues;
	}

	/** Conversion tracking: nothing to show here. */
	public static void startConversionTrackerWithGoalId(Context context, String goalId) {
	}

	public void setMetaValues(Hashtable<String, String> metaValues) {
		this.metaValues = metaValues;
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	public void callForAd() {
		show(adType + " " + apid + (metaValues == null ? "" : " " + metaValues));
		final boolean ready = !isEmpty(apid);
		answer(new Runnable() {
			public void run() {
				if (ready && interstitial && getParent() == null) {
					activity.addContentView(MMAdView.this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.MMAdReturned(MMAdView.this);
				} else {
					listener.MMAdFailed(MMAdView.this);
				}
			}
		});
	}
}
