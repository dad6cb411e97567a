/*
 * Engine and listener are static and shared, so the latest initAdEngine and setAdListener win;
 * readiness is fixed when the request is made, and stopFullScreenAd removes only the last
 * placeholder shown.
 */
package com.adchina.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.adchina.android.ads.views.AdView;

import standin.Placeholder;

/**
 * Stand-in for the AdChina SDK (an ad service, not rebuilt): answers banner and full-screen
 * requests through the listener on the main looper, an ad for a non-empty ad space id, a failure
 * otherwise; a full-screen ad shows as a placeholder over the activity.
 */
public class AdEngine {

	private static AdEngine engine;
	private static AdListener listener;

	private final Activity activity;
	private Placeholder fullScreenAd;

	private AdEngine(Activity activity) {
		this.activity = activity;
	}

	public static AdEngine initAdEngine(Activity activity) {
		engine = new AdEngine(activity);
		return engine;
	}

	public static AdEngine getAdEngine() {
		return engine;
	}

	public static void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void startFullScreenAd() {
		final boolean ready = !Placeholder.isEmpty(AdManager.fullScreenAdspaceId);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.onReceiveFullScreenAd();
				} else {
					listener.onFailedToReceiveFullScreenAd();
				}
			}
		});
	}

	public void showFullScreenAd(View view) {
		fullScreenAd = new Placeholder(activity, "AdChina", Color.rgb(0xc0, 0x39, 0x2b));
		fullScreenAd.show("full screen " + AdManager.fullScreenAdspaceId + AdManager.targeting());
		activity.addContentView(fullScreenAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void stopFullScreenAd() {
		if (fullScreenAd != null && fullScreenAd.getParent() != null) {
			((ViewGroup) fullScreenAd.getParent()).removeView(fullScreenAd);
		}
	}

	/**
	 * Not an SDK member: the stand-in's link from its views package. Shows the ad space id and the
	 * targeting on the banner and answers its request.
	 */
	public static void requestBanner(final AdView adView, String adspaceId) {
		adView.show(adspaceId + AdManager.targeting());
		final boolean ready = !Placeholder.isEmpty(adspaceId);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.onReceiveAd(adView);
				} else {
					listener.onFailedToReceiveAd(adView);
				}
			}
		});
	}
}
