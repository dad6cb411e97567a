package net.youmi.android;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the Youmi SDK (an ad service, not rebuilt): a placeholder with the app id and the
 * test mode from AdManager; once shown in a window it answers on the main looper, an ad for a
 * non-empty app id, a failure otherwise.
 */
public class AdView extends Placeholder {

	private final String appId;
	private AdListener listener;

	public AdView(Context context, int bgColor, int fgColor, int alpha) {
		super(context, "Youmi", Color.rgb(0x27, 0xae, 0x60));
		appId = AdManager.appId;
		show(appId + (AdManager.testMode ? " test" : ""));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFirstAttach() {
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (!isEmpty(appId)) {
					listener.onReceiveAd(AdView.this);
				} else {
					listener.onConnectFailed(AdView.this);
				}
			}
		});
	}
}
