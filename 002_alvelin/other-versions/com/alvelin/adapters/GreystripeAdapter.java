/*
 * Shows a Greystripe ad in the AlveLin layout according to the layout's ad type. Type 6 shows a
 * full-screen ad at once and reports success or failure right there. Type 7 does nothing. Any
 * other type requests a banner, whose result arrives through the BannerListener callbacks. handle
 * must run before those callbacks, because they read the activity it stores.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

public class GreystripeAdapter extends AlveLinAdapter implements BannerListener {

	public GreystripeAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	private BannerView adView;
	private Activity activity;
	private GSSDK sdk;

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		// Old views are cleared before the activity check, so the layout is left empty even if the
		// handler returns early.
		alveLinLayout.removeAllViews();

		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		try {
			// If the key is rejected, the layout rolls over instead of getting an ad from this
			// network.
			sdk = GSSDK.initialize(activity, ration.key);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		
		if (alveLinLayout.getAdType() == 6) {
			
			if (sdk.displayAd(activity)) {
				Log.d("AdsMOGO SDK", "Greystripe Full Screen Success");
				alveLinLayout.countImpAd();
			}else{
				Log.d("AdsMOGO SDK", "Greystripe Full Screen failure");
				alveLinLayout.rollover();
			}
			
		} else if(alveLinLayout.getAdType() == 7){
			
		}else{
			adView = new BannerView(activity);
			adView.addListener(this);
			// The banner is not added to the layout here; onReceivedAd posts it for display once
			// an ad has arrived.
			adView.refresh();
		}

	}

	@Override
	public void onFailedToReceiveAd(BannerView view) {
		Log.d("AdsMOGO SDK", "Greystripe failure");
		// Removing the listener stops this adapter from getting further callbacks from the same
		// banner.
		view.addListener(null);
		if (activity.isFinishing()) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		alveLinLayout.rollover();
	}

	@Override
	public void onReceivedAd(BannerView view) {
		Log.d("AdsMOGO SDK", "Greystripe success");
		view.addListener(null);
		if (activity.isFinishing()) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		alveLinLayout.alveLinManager.resetRollover();
		alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, view, 7));

		alveLinLayout.rotateThreadedDelayed();
		
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "Greystripe Finished");
	}

}
