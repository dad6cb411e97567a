/*
 * Connects an ad SDK's banner view to the layout. handle() sets the SDK's app id from the ration
 * key and, for ad types other than 6 and 7, adds a BannerAdView and registers for its result. Both
 * callbacks unregister the listener. On failure they roll over; on success they reset rollover,
 * post the view and schedule rotation.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import cn.appmedia.ad.AdManager;
import cn.appmedia.ad.AdViewListener;
import cn.appmedia.ad.BannerAdView;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;

import org.json.JSONException;

public class AppMediaAdapter extends AlveLinAdapter implements AdViewListener{
	private Activity activity;
	private BannerAdView bannerAdView;

	public AppMediaAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
	}
	
	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		this.activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		try{
			// The id is set before the type check, so types 6 and 7 also set it even though they
			// load nothing.
			AdManager.setAid(ration.key);
			if(alveLinLayout.getAdType()==6){

			}else if(alveLinLayout.getAdType()==7){

			}else{
				bannerAdView = new BannerAdView(activity);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The banner fills the width and wraps its content's height, and the listener is
				// attached only after the view is in the layout.
				alveLinLayout.addView(bannerAdView, params);
				bannerAdView.setAdListener(this);

			}
		}catch(Exception e){
			alveLinLayout.rollover();
		}

	}
	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "AppMedia finished");
	}
	@Override
	public void onReceiveAdFailure(BannerAdView bannerAdView) {
		Log.d("AdsMOGO SDK", "AppMedia failed");
		bannerAdView.setAdListener(null);

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}
	@Override
	public void onReceiveAdSuccess(BannerAdView bannerAdView) {
		Log.d("AdsMOGO SDK", "AppMedia success");
		bannerAdView.setAdListener(null);

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, bannerAdView, 36));
			alveLinLayout.rotateThreadedDelayed();
		}
	}
}
