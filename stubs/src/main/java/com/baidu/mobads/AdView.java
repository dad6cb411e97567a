package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import standin.Placeholder;

/**
 * Stand-in for the Baidu mobads SDK (an ad service, not rebuilt): a placeholder with the app id
 * it was given; it reports its showing and a touch through the listener.
 */
public class AdView extends Placeholder {

	static String appSid = "";
	static String appSec = "";
	private final AdViewListener listener;

	AdView(Context context, AdType type, AdViewListener listener) {
		super(context, "Baidu", Color.rgb(0x1f, 0x4e, 0xb4));
		this.listener = listener;
		show(type + " " + appSid);
	}

	public static void setAppSid(String sid) {
		appSid = sid;
	}

	public static void setAppSec(String sec) {
		appSec = sec;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Placeholder.answer(new Runnable() {
			public void run() {
				listener.onAdShow();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			listener.onAdClick();
		}
		return true;
	}
}
