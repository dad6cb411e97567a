package com.izp.views;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the IZP SDK (an ad service, not rebuilt): a placeholder with the product id, ad type
 * ("1" banner, "2" full screen) and dev flag it was given; started, it answers its delegate on
 * the main looper, an ad for an id, an error report without one.
 */
public class IZPView extends Placeholder {

	public boolean isDev;
	public String productID;
	public String adType;
	public IZPDelegate delegate;

	public IZPView(Context context) {
		super(context, "IZP", Color.rgb(0x1a, 0x23, 0x7e));
	}

	public void startAdExchange() {
		final String id = productID;
		show(id + " adType " + adType + (isDev ? " (dev)" : ""));
		Placeholder.answer(new Runnable() {
			public void run() {
				if (delegate == null) {
					return;
				}
				if (Placeholder.isEmpty(id)) {
					delegate.errorReport(IZPView.this, 1, "no product id");
				} else {
					delegate.didReceiveFreshAd(IZPView.this, 1);
				}
			}
		});
	}

	public void stopAdExchange() {
	}
}
