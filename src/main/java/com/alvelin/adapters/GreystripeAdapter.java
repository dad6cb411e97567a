/*
 * Serves Greystripe ads through the AlveLin layout in one of two modes chosen by the layout's ad
 * type. handle() clears the layout, initialises the SDK with the ration key, then either starts a
 * BannerView refresh whose listener callbacks later display it or roll over, or shows a
 * full-screen ad at once and counts an impression.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

public class GreystripeAdapter extends AlveLinAdapter implements BannerListener {

	private GSSDK sdk;
	private BannerView adView;
	private Activity activity;

	public GreystripeAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// Views are cleared first, even if the activity then turns out to be gone.
		alveLinLayout.removeAllViews();
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		try {
			// Only IllegalArgumentException is caught; it rolls over to the next network.
			sdk = GSSDK.initialize(activity, ration.key);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		if(alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD){
			
			adView = new BannerView(activity);
			adView.addListener(this);
			adView.refresh();
	
		}else if(alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD){
			
			// displayAd answers at once: true counts an impression, false rolls over. Any other ad
			// type matches neither branch, so nothing is requested and nothing rolls over.
			if(sdk.displayAd(activity)){
				Log.d(AlveLinUtil.ALVELIN, "Greystripe Full Screen Success");
				alveLinLayout.countImpAd();
				
			}else{
				Log.d(AlveLinUtil.ALVELIN, "Greystripe Full Screen failure");
				alveLinLayout.rollover();
			}
			
		}
		

	}

	@Override
	public void onFailedToReceiveAd(BannerView adView) {
		Log.d(AlveLinUtil.ALVELIN, "Greystripe failure");
		// Passes null to addListener before acting on the result.
		adView.addListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceivedAd(BannerView adView) {
		Log.d(AlveLinUtil.ALVELIN, "Greystripe success");
		adView.addListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			// Same order as other successes: reset rollover, post the banner for display, schedule
			// rotation.
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 7));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "Greystripe Finished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}
}
