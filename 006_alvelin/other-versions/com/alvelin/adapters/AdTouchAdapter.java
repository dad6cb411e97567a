/*
 * Requests a banner from the energysource AdManager for an AlveLinLayout and reports the result to
 * it. handle initialises the manager with the activity and its package name, creates the AdView,
 * registers an ad slot and this adapter as the listener, starts the request and adds the view to
 * the layout straight away. receiveAd resets the rollover, posts the adView field for display and
 * schedules the next rotation; failedReceiveAd calls rollover. Both first clear the manager's
 * listener.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.energysource.szj.embeded.AdListener;
import com.energysource.szj.embeded.AdManager;
import com.energysource.szj.embeded.AdView;

public class AdTouchAdapter extends AlveLinAdapter implements AdListener {
	/**
	 * Set by handle; both callbacks call isFinishing on it.
	 */
	private Activity activity;
	private AdView adView;

	public AdTouchAdapter(AlveLinLayout adMogolLayout, Ration ration) {
		super(adMogolLayout, ration);
	}

	@Override
    public void handle() {
		AlveLinLayout adMogolLayout = alveLinLayoutReference.get();
		if (adMogolLayout == null) {
			return;
		}
		activity = adMogolLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		try {
			AdManager.initAd(activity, activity.getPackageName());
			adView = new AdView(activity, 0);
			// 开启系统权限
			AdManager.openPermissionJudge();
			// 添加广告位
			AdManager.addAd(102, 1000, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			// 广告监听
			AdManager.setAdListener(this);
			// 开始请求广告
			AdManager.openAllAdView();
			// The view joins the layout during handle, before any result arrives, and on success
			// it is posted again through ViewAdRunnable.
			adMogolLayout.addView(adView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException leads to rollover; other exceptions propagate.
			adMogolLayout.rollover();
		}
	}

	/**
	 * 广告加载成功接口
	 */
	@Override
    public void receiveAd(AdView arg0) {
		Log.d("AlveLin SDK", "AdTouch success");
		// The listener is held by the static AdManager, so clearing it detaches this adapter for
		// all later events.
		AdManager.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// The adView field is posted, not arg0, with the value 28.
			alveLinLayout.alveLinManager.resetRollover();
			// Now tell the AlveLinLayout that we're free to show the ad
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView,
					28));
			alveLinLayout.rotateThreadedDelayed();
		}

	}

	/**
	 * 广告加载异常接口
	 */
	@Override
    public void failedReceiveAd(AdView arg0) {
		Log.d("AlveLin SDK", "AdTouch failure");
		AdManager.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// Failure hands the slot back to the layout to try another ration.
			alveLinLayout.rollover();
		}
	}

	@Override
    public void finish() {
		Log.d("AlveLin SDK", "AdTouch Finished");

	}
}
