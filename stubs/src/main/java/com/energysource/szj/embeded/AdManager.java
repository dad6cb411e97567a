package com.energysource.szj.embeded;

import android.content.Context;

import standin.Placeholder;

/**
 * Stand-in for the AdTouch SDK (an ad service, not rebuilt): keeps the package name it was started
 * with and answers openAllAdView for the last view made, on the main looper: an ad for a non-empty
 * package name, a failure otherwise.
 */
public class AdManager {

	static String packageName = "";
	static AdView adView;
	private static AdListener listener;

	public static void initAd(Context context, String name) {
		packageName = name;
	}

	public static void openPermissionJudge() {
	}

	public static void addAd(int first, int second, int gravity, int x, int y) {
	}

	public static void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public static void openAllAdView() {
		final AdView view = adView;
		final boolean ready = !Placeholder.isEmpty(packageName);
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (ready) {
					listener.receiveAd(view);
				} else {
					listener.failedReceiveAd(view);
				}
			}
		});
	}
}
