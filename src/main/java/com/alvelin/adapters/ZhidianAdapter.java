/*
 * Shows a Zhidian banner inside the layout for any ad type except full-screen and video. handle
 * initialises the SDK with the ration key, adds a full-width view 50 dp tall to the layout and
 * registers this adapter as its receive listener. onReceiveAd resets the rollover state, posts the
 * view for display and schedules the next rotation. onFailedToReceiveAd, or an exception during
 * setup, rolls the layout over. Both callbacks use the view and activity stored by handle.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.adzhidian.sundry.AdListener;
import com.adzhidian.util.AdZhidianUtil;
import com.adzhidian.view.AdView;
import com.adzhidian.view.ZhidianManager;

public class ZhidianAdapter extends AlveLinAdapter implements AdListener{

	public ZhidianAdapter(AlveLinLayout alveLinLayout, Ration r) {
		super(alveLinLayout, r);
	}
	private AdView adView;
	private Activity activity;

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout=alveLinLayoutReference.get();
		if(alveLinLayout==null) {
			return;
		}
		this.activity = alveLinLayout.activityReference.get();
		if(activity == null) {
			return;
		}
		try {
			// The banner is requested only when both checks pass; for full-screen or video types
			// no view is created, so no callback follows.
			if(alveLinLayout.getAdType()!=AlveLinTargeting.FULLSCREEN_AD&&alveLinLayout.getAdType()!=AlveLinTargeting.VIDEO_AD){
				ZhidianManager.init(ration.key);
				adView = new AdView(activity);
				alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						AdZhidianUtil.dip2px(activity.getApplicationContext(),50)));
				adView.setReceiveAdListener(this);//实现广告的接口监听
			}
		} catch (Exception e) {
			alveLinLayout.rollover();
		}

	}

	public void onFailedToReceiveAd() {
		Log.d(AlveLinUtil.ALVELIN, "zhidian failure");
		adView.setReceiveAdListener(null);//remove the listener
		// Once the activity is finishing, a callback only detaches the listener and schedules
		// nothing.
		if(!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if(alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	public void onReceiveAd() {
		Log.d(AlveLinUtil.ALVELIN, "zhidian success");
		adView.setReceiveAdListener(null);//remove the listener
		if(!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if(alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 47));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "zhidian funished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
