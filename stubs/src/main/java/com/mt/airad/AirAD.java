package com.mt.airad;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the AirAD SDK (an ad service, not rebuilt): a placeholder with the app key set
 * through setGlobalParameter; once a listener is set it answers on the main looper, an ad for a
 * key, a failure without one.
 */
public class AirAD extends Placeholder {

	static String appKey = "";
	static boolean testMode;
	private AirADListener listener;

	public AirAD(Context context) {
		super(context, "AirAD", Color.rgb(0x00, 0x79, 0x6b));
	}

	public static void setGlobalParameter(String key, boolean test) {
		appKey = key;
		testMode = test;
	}

	public void setAirADListener(AirADListener airADListener) {
		listener = airADListener;
		if (airADListener == null) {
			return;
		}
		final String key = appKey;
		show(key + (testMode ? " (test)" : ""));
		Placeholder.answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (Placeholder.isEmpty(key)) {
					listener.onAdReceivedFailed();
				} else {
					listener.onAdReceived();
				}
			}
		});
	}

	/** The listener the adapter implements. */
	public interface AirADListener {
		void onAdBannerClicked();

		void onAdBannerDidDismiss();

		void onAdBannerDidShow();

		void onAdBannerWillDismiss();

		void onAdBannerWillShow();

		void onAdContentDidDismiss();

		void onAdContentDidShow();

		void onAdContentLoadFinished();

		void onAdContentWillDismiss();

		void onAdContentWillShow();

		void onAdReceived();

		void onAdReceivedFailed();

		void onAirADFailed();
	}
}
