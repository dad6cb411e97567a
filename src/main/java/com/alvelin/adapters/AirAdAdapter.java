/*
 * Runs the AirAD network as one slot in the layout's ad rotation. handle() sets the network's key
 * and test flag, then adds a hidden AirAD view with this object as its listener, except for
 * full-screen and video ad types. onAdReceived shows the view, resets the rollover state, posts
 * the view to the layout and schedules the next rotation. onAdReceivedFailed rolls over to the
 * next network instead. The other listener events are ignored.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.mt.airad.AirAD;

public class AirAdAdapter extends AlveLinAdapter implements AirAD.AirADListener {
	private AirAD adView;
	private Activity activity;

	public AirAdAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		// If the layout or its activity reference yields null, the method returns without rolling
		// over.
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null)
			return;
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		try {
			// Any exception from setting the key or building the view falls through to rollover,
			// so the rotation keeps going.
			AirAD.setGlobalParameter(ration.key, ration.testmodel);

			if(alveLinLayout.getAdType() !=AlveLinTargeting.FULLSCREEN_AD&&alveLinLayout.getAdType() !=AlveLinTargeting.VIDEO_AD)//不展示开屏、弹出插屏广告
			{
				adView = new AirAD(activity);
				// The view stays GONE until the network reports a banner or a received ad.
				adView.setVisibility(View.GONE);
				adView.setAirADListener(this);
				alveLinLayout.addView(adView);
			}
		} catch (Exception e) {
			alveLinLayout.rollover();
		}
	}
	
	@Override
	public void onAdBannerClicked() {
		Log.d(AlveLinUtil.ALVELIN, "AirAD onClick");
	}

	@Override
	public void onAdBannerDidDismiss() {
		
	}

	@Override
	public void onAdBannerDidShow() {
		
	}

	@Override
	public void onAdBannerWillDismiss() {
		
	}

	@Override
	public void onAdBannerWillShow() {
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdContentDidDismiss() {	
		
	}

	@Override
	public void onAdContentDidShow() {
		
	}

	@Override
	public void onAdContentLoadFinished() {
		
	}

	@Override
	public void onAdContentWillDismiss() {
		
	}

	@Override
	public void onAdContentWillShow() {
		
	}

	@Override
	public void onAdReceived() {
		Log.d(AlveLinUtil.ALVELIN, "AirAD success");
		adView.setVisibility(View.VISIBLE);
		// Detaching the listener first means no further callbacks from this view reach the
		// adapter, even when the activity is finishing and nothing else runs.
		adView.setAirADListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 32));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onAdReceivedFailed() {
		Log.d(AlveLinUtil.ALVELIN, "AirAD failed");
		adView.setAirADListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onAirADFailed() {
		
	}
	
	@Override
	public void finish(){
		Log.d(AlveLinUtil.ALVELIN, "AirAD finish");
	}

	@Override
	public void click() { 
		AlveLinLayout alveLinLayout = alveLinLayoutReference
		.get();
		alveLinLayout.countClick();
	}
}
