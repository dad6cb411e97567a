package com.wqmobile.sdk.widget;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the WeiQian SDK (an ad service, not rebuilt): a banner placeholder with the app and
 * publisher ids and test mode it was given; initialised, it answers on the main looper, an ad for
 * both ids, a failure when either is empty.
 */
public class ADView extends Placeholder {

	private WQCallback callback;

	public ADView(Context context) {
		super(context, "WeiQian", Color.rgb(0x45, 0x5a, 0x64));
	}

	public void Init(String appId, String publisherId, int refreshSeconds, boolean testMode) {
		final boolean ids = !Placeholder.isEmpty(appId) && !Placeholder.isEmpty(publisherId);
		show(appId + " " + publisherId + (testMode ? " (test)" : ""));
		Placeholder.answer(new Runnable() {
			public void run() {
				if (callback == null) {
					return;
				}
				if (ids) {
					callback.didReceiveAd();
				} else {
					callback.didFailReceiveAd();
				}
			}
		});
	}

	public void setAdReceiveCallBack(WQCallback wqCallback) {
		callback = wqCallback;
	}
}
