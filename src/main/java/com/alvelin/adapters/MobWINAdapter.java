/*
 * Shows a MobWIN banner inside an AlveLinLayout and reports its result. handle() creates the
 * AdView with the ration key and test flag and registers this adapter as listener. It paints the
 * view with the layout's background colour and adds it full width. onReceiveAd posts the view for
 * display and schedules rotation. onReceiveFailed logs a reason and calls rollover().
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.tencent.mobwin.AdListener;
import com.tencent.mobwin.AdView;

public class MobWINAdapter extends AlveLinAdapter implements AdListener {

	private Activity activity;
	private AdView adView;

	public MobWINAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		adView = new AdView(activity, ration.key, ration.testmodel);
		adView.setAdListener(this);

		Extra extra = alveLinLayout.extra;
		// The background is packed from the Extra's RGB parts. For example, 0, 0, 0 gives opaque
		// black.
		int bg = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);

		adView.setBackgroundColor(bg);
		alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "MobWIN Finished");
	}

	/**
	 * A click reported by the view is only logged here. Counting goes through click().
	 */
	@Override
	public void onAdClick() {
		Log.d("AdsMOGO SDK", "MobWIN onAdClick");
	}

	@Override
	public void onReceiveAd() {
		Log.d("AdsMOGO SDK", "MobWIN success");
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// Resets rollover, posts the view for display with the fixed value 53, then schedules
			// the next rotation.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 53));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onReceiveFailed(int errorId) {
		String errorStr = "";
		// Maps errorId 1, 10, 11, 12 and 13 to fixed messages. Any other code, such as 2, falls to
		// the unknown-cause message.
		switch (errorId) {
		case 1:
			errorStr = "网络原因,广告请求失败！";
			break;
		case 10:
			errorStr = "广告服务不可用,广告请求失败！";
			break;
		case 11:
			errorStr = "GIF动画解码失败,广告请求失败！";
			break;
		case 12:
			errorStr = "图片拉取错误,广告请求失败！";
			break;
		case 13:
			errorStr = "服务器数据异常,广告请求失败！";
			break;
		default:
			errorStr = "未知原因,广告请求失败！";
		}
		Log.d("AdsMOGO SDK", "MobWIN failure, message is " + errorStr);
		// The listener is detached. rollover() runs only while the activity is active and the
		// layout is still referenced.
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
