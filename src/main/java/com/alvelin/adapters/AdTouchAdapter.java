/*
 * Shows a banner from the imported SDK inside an AlveLinLayout. handle() initializes the SDK with
 * the app's package name, creates the view, registers an ad, sets this adapter as listener, opens
 * the ad views and adds the banner centred in the layout. The SDK then calls receiveAd or
 * failedReceiveAd. Each unregisters the listener, then either posts the view and schedules
 * rotation, or calls rollover(). The activity field is set in handle() and read by both callbacks.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.energysource.szj.embeded.AdListener;
import com.energysource.szj.embeded.AdManager;
import com.energysource.szj.embeded.AdView;

/**
 * 触控互动
 *
 */
public class AdTouchAdapter extends AlveLinAdapter implements AdListener {
	
	private AdView adView;
	/**
	 * Set in handle() and dereferenced by the callbacks, so they rely on handle() having run.
	 */
	private Activity activity;

	public AdTouchAdapter(AlveLinLayout adMogolLayout, Ration ration) {
		super(adMogolLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout adMogolLayout = alveLinLayoutReference.get();
  		// A cleared layout or activity reference ends handle() with no ad and no rollover.
  		if (adMogolLayout == null) {
			return;
		}
  		activity = adMogolLayout.activityReference.get();
		if (activity == null) {
			return;
		} 
		try{
			// The SDK is initialized before the view is created and the ad is registered.
			AdManager.initAd(activity, activity.getPackageName());
    		adView = new AdView(activity, 0);
    		AdManager.openPermissionJudge();
    		AdManager.addAd(102, 1000, 81, 0, 0);
			AdManager.setAdListener(this);
			AdManager.openAllAdView();		
			RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adMogolLayout.addView(adView, adLayout);	
			
		}catch(IllegalArgumentException e){

			// Only IllegalArgumentException leads to rollover(); other exceptions propagate to the
			// caller.
			adMogolLayout.rollover();
		}
	
	}

	@Override
	public void finish() {
		// Only logs; the view stays in the layout and the listener stays registered.
		Log.d(AlveLinUtil.ALVELIN, "AdTouch Finished");
	}
	
	/**
	 * 监听广告失败
	 * @param adView
	 */
	@Override
	public void failedReceiveAd(AdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "AdTouch failure");
		// Unregistered before rollover() so this request reports to this adapter once.
		AdManager.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	/**
	 * 监听广告收到
	 * @param adView
	 */
	@Override
	public void receiveAd(AdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "AdTouch success");
		AdManager.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			// The view is posted through the layout's handler; the next rotation is then
			// scheduled.
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 28));
			// 轮播
			alveLinLayout.rotateThreadedDelayed();
		}
	}


	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}


}
