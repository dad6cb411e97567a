/*
 * Requests an ad from the Adwo SDK for the layout held by the weak references and reports the
 * result back to that layout. handle() chooses a full-screen load through the FSAdUtil singleton
 * or a banner AdwoAdView, and then the SDK calls back through the listener methods. Each success
 * resets rollover, posts the view and schedules the next rotation. Each failure rolls over to the
 * next network. The activity field is set in handle() and read by every callback, so handle() must
 * run first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.adwo.adsdk.AdListener;
import com.adwo.adsdk.AdwoAdView;
import com.adwo.adsdk.AdwoSplashAdActivity;
import com.adwo.adsdk.ErrorCode;
import com.adwo.adsdk.FSAd;
import com.adwo.adsdk.FSAdUtil;
import com.adwo.adsdk.SplashAdListener;

public class AdwoAdapter extends AlveLinAdapter implements AdListener, SplashAdListener{
	private AdwoAdView adView;
	private FSAdUtil	adUtil;
	/**
	 * Request code for starting AdwoSplashAdActivity from onReceiveAd(FSAd).
	 */
	static final int SPLASH_AD_REQUEST = 10;
	private Activity activity;

	public AdwoAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null)
			return;
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
	
		try {
			if(alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD)
			{
				adUtil = FSAdUtil.getInstance();  
				adUtil.setSplashAdListener(this);
				adUtil.loadAd(activity, ration.key, true);
	    		}
			else if(alveLinLayout.getAdType() !=AlveLinTargeting.VIDEO_AD)
			{
				Extra extra = new Extra();
				// A fresh Extra is used, so the colour comes from its default fields.
				int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
				
				adView = new AdwoAdView(activity, ration.key, ration.testmodel, 0);
				adView.setBackgroundColor(bgColor);
				adView.setListener(this);
				alveLinLayout.addView(adView);
			}
		} catch (Exception e) {
			alveLinLayout.rollover();
		}
	}

	public void onFailedToReceiveAd(AdwoAdView adwoAdView) {
		Log.d(AlveLinUtil.ALVELIN, "AdWo failure");
		// The listener is cleared first so this view sends no further callbacks to the adapter.
		adwoAdView.setListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	public void onFailedToReceiveRefreshedAd(AdwoAdView adwoAdView) {
		Log.d(AlveLinUtil.ALVELIN, "AdWo onFailedToReceiveRefreshedAd");
		adwoAdView.setListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			
			// A failed refresh is handled the same way as a received ad: the view is posted with
			// 33 and rotation is scheduled.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adwoAdView, 33));
			alveLinLayout.rotateThreadedDelayed();
		}
	}
	
	public void onReceiveAd(AdwoAdView adwoAdView) {
		Log.d(AlveLinUtil.ALVELIN, "AdWo onReceiveAd");
		adwoAdView.setListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adwoAdView, 33));
			alveLinLayout.rotateThreadedDelayed();
		}
	}
	
	@Override
	public void finish(){
		Log.d(AlveLinUtil.ALVELIN, "AdWo finish");

	}

	@Override
	public void click() { 
		AlveLinLayout alveLinLayout = alveLinLayoutReference
		.get();
		alveLinLayout.countClick();
	}

	@Override
	public void onReceiveAd(FSAd fsAd) {
		// A null FSAd starts nothing and does not roll over.
		if(fsAd!=null)
		{
		Intent intent = new Intent(activity,AdwoSplashAdActivity.class);
		intent.putExtra("FSAd", fsAd);
		activity.startActivityForResult(intent, SPLASH_AD_REQUEST);
		}
	}

	@Override
	public void onFailedToReceiveAd(ErrorCode errorCode) {
		Log.d(AlveLinUtil.ALVELIN, "AdWo failure, code is "+errorCode.getErrorString());
		// Detaches the singleton's splash listener, which handle() set on this adapter.
		adUtil.setSplashAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onFailedToReceiveAd(AdwoAdView adwoAdView, ErrorCode errorCode) {
		Log.d(AlveLinUtil.ALVELIN, "AdWo failure, code is "+errorCode.getErrorString());
		adwoAdView.setListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}
}
