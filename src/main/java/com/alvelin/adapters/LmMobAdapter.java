/*
 * Adds an LmMob banner to an AlveLinLayout and sends its request result back to the layout.
 * handle() stores the layout and activity and skips full-screen and video layouts. It then
 * initialises the engine with the ration key, adds an 80-pixel-wide view and registers this
 * adapter as the request listener. The success and failure callbacks clear that listener, then
 * either post the view for display or call rollover().
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.lmmob.ad.sdk.LmMobAdRequestListener;
import com.lmmob.ad.sdk.LmMobAdView;
import com.lmmob.ad.sdk.LmMobEngine;

public class LmMobAdapter extends AlveLinAdapter implements LmMobAdRequestListener{

	private Activity activity;
	private LmMobAdView adView;
	private AlveLinLayout alveLinLayout;
	
	public LmMobAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		
		alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		
		// For full-screen and video layouts the method returns early. No view is created, adView
		// stays null and rollover() is not called.
		try {	
			// no ad for the full screen (6) and type 7 layouts
			if(alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD ||
					alveLinLayout.getAdType() == AlveLinTargeting.VIDEO_AD)
				return ; 
			// The engine is initialised with the ration key before the view is built.
			LmMobEngine.init(ration.key) ; 
			adView = new LmMobAdView(activity);
			// Width is a fixed 80 px and height wraps the content. The listener is set only after
			// the view is attached.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
			alveLinLayout.addView(adView, lp);
			adView.setAdRequestListener(this) ; 

		} catch (Exception e) {
			alveLinLayout.rollover();
		}
	}

	@Override
	public void adRecieveFailure() {
		Log.d("AdsMOGO SDK", "LmMob failure");
		adView.setAdRequestListener(null) ; 
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void adRecieveSuccess() {
		Log.v("AdsMOGO SDK", "LmMob onReceiveAd");
		adView.setAdRequestListener(null) ; 
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// Resets rollover, posts the view for display with the fixed value 46, then schedules
			// the next rotation.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 46));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void finish() {
		// Only drops the reference and makes no call on the view, so a null adView from a skipped
		// layout type is fine here.
		if(adView != null){
			adView = null ; 
		}
		Log.d("AdsMOGO SDK", "LmMob finish");
	}

	
	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}
	

}
