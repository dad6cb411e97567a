/*
 * Loads a MobPlate banner into an AlveLinLayout and sends the result back to the layout through
 * AdListener callbacks. handle() gets the layout and activity, adds a BANNER-size AdView keyed by
 * ration.key and loads one request. onReceiveAd or onFailedToReceiveAd then clears the listener.
 * It either posts the view for display or calls rollover(). finish() destroys the view that
 * handle() created.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.suizong.mobplate.ads.Ad;
import com.suizong.mobplate.ads.AdListener;
import com.suizong.mobplate.ads.AdRequest;
import com.suizong.mobplate.ads.AdRequestError;
import com.suizong.mobplate.ads.AdSize;
import com.suizong.mobplate.ads.AdView;

public class MobPlateAdapter extends AlveLinAdapter implements AdListener {

	private Activity activity;
	private AdView adView;

	public MobPlateAdapter(AlveLinLayout alveLinLayout, Ration ration) {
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
		adView = new AdView(activity, AdSize.BANNER, ration.key);
		alveLinLayout.addView(adView);
		AdRequest request = new AdRequest();
		request.setRefreshTime(-1L);
		request.setTesting(ration.testmodel);
		// The listener is registered before loadAd() so both result callbacks reach this adapter.
		adView.setAdListener(this);
		adView.loadAd(request);
	}

	@Override
	public void finish() {
		adView.destroy();
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequestError errorStr) {
		Log.d("AdsMOGO SDK", "MobPlate failure, message is " + errorStr);
		// Both result callbacks detach the listener first. They act only while the activity is not
		// finishing and the layout is still referenced.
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
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("AdsMOGO SDK", "MobPlate success");
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// Resets rollover, posts the view for display with the fixed value 51, then schedules
			// the next rotation.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 51));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
