/*
 * Requests a ZestADZ ad for the layout and reports the outcome back to it. handle sets the client
 * id from the ration key, builds an ad view on the layout's activity and makes this adapter its
 * listener, after which the SDK calls AdReturned or AdFailed. On success it resets the rollover
 * state, posts the view to the layout's handler and schedules the next rotation. On failure, or on
 * an exception during setup, it rolls the layout over. Both callbacks read the activity that
 * handle saved.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.zestadz.android.AdManager;
import com.zestadz.android.ZestADZAdView;

public class ZestAdzAdapter extends AlveLinAdapter implements ZestADZAdView.ZestADZListener {

	public ZestAdzAdapter(AlveLinLayout alveLinLayout, Ration r) {
		super(alveLinLayout, r);

	}
	private Activity activity;

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) {
			return;
		}
		try {

			AdManager.setadclientId(ration.key);
		} catch (IllegalArgumentException iae) {
			// missing proper input parameter
			alveLinLayout.rollover();
			return;
		}

		try {
			activity = alveLinLayout.activityReference.get();
			if(activity == null) {
				return;
			}
			ZestADZAdView adView = new ZestADZAdView(activity);
			adView.setListener(this);
			adView.displayAd();
		} catch (Exception e) {
			alveLinLayout.rollover();
		}

	}

	public void AdReturned(ZestADZAdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "ZestADZ success");
		adView.setListener(null);// remove the listener
		// A finishing activity gets no ad and no rollover, so nothing further is scheduled from
		// it.
		if(!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if(alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 20));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	public void AdFailed(ZestADZAdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "ZestADZ failure");
		adView.setListener(null);// remove the listener
		if(!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if(alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "ZestAdz Finished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
