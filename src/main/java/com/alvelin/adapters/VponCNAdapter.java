/*
 * Places an ad SDK's banner view into an AlveLinLayout and reports the outcome back to the
 * layout's rotation. handle() builds the view from the ration key for the CN platform, registers
 * this adapter as its listener, and adds the view to the layout. The SDK's receive callbacks then
 * detach the listener and either show the ad and schedule the next rotation, or roll over to the
 * next ration.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

public class VponCNAdapter extends AlveLinAdapter implements
		AdListener {
	/**
	 * Set in handle() and read by both callbacks to skip work once the activity is finishing, so
	 * the callbacks depend on handle() having run first.
	 */
	private Activity activity;

	public VponCNAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null)
			return;
		activity = alveLinLayout.activityReference.get();
		if (activity == null)
			return;

		try {
			AdView adView = new AdView(activity);
			adView.setLicenseKey(ration.key,
					AdOnPlatform.CN, false, false);
			adView.setAdListener(this);
			alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException while building or configuring the view hands control to
			// the next ration instead of waiting for a callback.
			alveLinLayout.rollover();
		}
	}

	public void onRecevieAd(AdView adView) {
		// Detaching the listener first keeps a later SDK event from driving the layout a second
		// time.
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			Log.d(AlveLinUtil.ALVELIN, "Vpon success");
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 30));
			// Clearing the rollover state before showing the ad and scheduling the next rotation
			// marks this network as having succeeded.
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	public void onFailedToRecevieAd(AdView adView) {
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			Log.d(AlveLinUtil.ALVELIN, "Vpon failure");
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "Vpon Finished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
