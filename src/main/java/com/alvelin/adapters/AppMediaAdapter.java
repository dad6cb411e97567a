/*
 * Runs the AppMedia network as one slot in the layout's ad rotation. handle() registers the
 * ration's key as the network's id. Only for the phone banner type does it add a full-width banner
 * view with this object as its listener. The success callback resets rollover, posts the banner to
 * the layout and schedules the next rotation, while the failure callback rolls over to the next
 * network. Both callbacks detach the listener first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import cn.appmedia.ad.AdManager;
import cn.appmedia.ad.AdViewListener;
import cn.appmedia.ad.BannerAdView;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import org.json.JSONException;

public class AppMediaAdapter extends AlveLinAdapter implements AdViewListener {
	private Activity activity;
	private BannerAdView bannerAdView;

	public AppMediaAdapter(AlveLinLayout alveLinLayout, Ration ration)
			throws JSONException {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		// A null layout or activity ends the call with no rollover and no view.
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null)
			return;
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		try {
			AdManager.setAid(ration.key);
			
			if(alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD)//横幅
			{
				bannerAdView = new BannerAdView(activity);
				// Full width and content height, so the banner stretches across the layout.
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				alveLinLayout.addView(bannerAdView, layoutParams);
				bannerAdView.setAdListener(this);
			}
			else if(alveLinLayout.getAdType() == AlveLinTargeting.APad_SMALL_BANNER_AD)
			{
				
			}
		} catch (Exception e) {
			// An exception from setting the id or building the view triggers rollover, so another
			// network is tried.
			alveLinLayout.rollover();
		}
	}
	
	@Override
	public void finish(){
		Log.d(AlveLinUtil.ALVELIN, "AppMedia finished");
	}

	@Override
	public void onReceiveAdFailure(BannerAdView bannerView) {
		Log.d(AlveLinUtil.ALVELIN, "AppMedia failed");
		bannerView.setAdListener(null);
		// When the activity is finishing, neither rollover nor display happens, so this callback
		// ends the cycle.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceiveAdSuccess(BannerAdView bannerView) {
		Log.d(AlveLinUtil.ALVELIN, "AppMedia success");
		bannerView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					bannerView, 36));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference
		.get();
		alveLinLayout.countClick();
	}
}
