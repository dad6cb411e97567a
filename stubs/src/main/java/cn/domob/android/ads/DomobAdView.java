/*
 * requestFreshAd reads DomobAdManager at call time and shows its text before answering; without a
 * listener, the answer is dropped.
 */
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;

import java.text.SimpleDateFormat;

import standin.Placeholder;

/**
 * Stand-in for the Domob SDK (an ad service, not rebuilt): a placeholder with the publisher id,
 * the targeting from DomobAdManager and its keywords; it answers requestFreshAd on the main looper,
 * an ad for a non-empty publisher id, a failure otherwise.
 */
public class DomobAdView extends Placeholder {

	private String keywords = "";
	private DomobAdListener listener;

	public DomobAdView(Context context) {
		super(context, "Domob", Color.rgb(0x29, 0x80, 0xb9));
	}

	public void setAdListener(DomobAdListener listener) {
		this.listener = listener;
	}

	public void setPrimaryTextColor(int color) {
		setTextColor(color);
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/** The stand-in asks once; there is nothing to repeat. */
	public void setRequestInterval(int seconds) {
	}

	public void requestFreshAd() {
		final String id = DomobAdManager.publisherId;
		show(id + (DomobAdManager.gender == null ? "" : " " + DomobAdManager.gender)
				+ (DomobAdManager.birthday == null ? "" : " " + new SimpleDateFormat("yyyy-MM-dd").format(DomobAdManager.birthday.getTime()))
				+ (DomobAdManager.postalCode == null ? "" : " " + DomobAdManager.postalCode)
				+ (isEmpty(keywords) ? "" : " " + keywords));
		answer(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (!isEmpty(id)) {
					listener.onReceivedFreshAd(DomobAdView.this);
				} else {
					listener.onFailedToReceiveFreshAd(DomobAdView.this);
				}
			}
		});
	}
}
