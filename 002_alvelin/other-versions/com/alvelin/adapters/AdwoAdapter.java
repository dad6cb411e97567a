/*
 * Adapts an ad SDK with two kinds of request to the layout. For type 6, handle() loads a splash ad
 * through the FSAdUtil singleton; for any type but 6 and 7, it adds a banner view straight to the
 * layout. The banner callbacks detach the view's listener and then report success or roll over.
 * The splash callbacks either start the SDK's splash activity or roll over. Type 7 makes no
 * request.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.adwo.adsdk.AdListener;
import com.adwo.adsdk.AdwoAdView;
import com.adwo.adsdk.AdwoSplashAdActivity;
import com.adwo.adsdk.FSAd;
import com.adwo.adsdk.FSAdUtil;
import com.adwo.adsdk.SplashAdListener;

public class AdwoAdapter extends AlveLinAdapter implements AdListener,SplashAdListener {
	private Activity activity;
	private AlveLinLayout alveLinLayout;
	private AdwoAdView adView;
	private FSAdUtil adUtil;
	/**
	 * Request code passed to startActivityForResult when the splash activity is launched.
	 */
	static final int SPLASH_AD_REQUEST=10;

	public AdwoAdapter(AlveLinLayout alveLinLayout, Ration ration) {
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
		try{
			if(alveLinLayout.getAdType()==6){
				adUtil = FSAdUtil.getInstance();
				adUtil.setSplashAdListener(this);
				adUtil.loadAd(activity, ration.key, true);
			}else if(alveLinLayout.getAdType()==7){

			}else{
				// The colour comes from a newly built Extra, not from alveLinLayout.extra.
				Extra extra = new Extra();
				int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);

				adView = new AdwoAdView(activity, ration.key,
						4194432, bgColor, ration.testmodel,
						0);
				adView.setListener(this);
				// The banner is added to the layout at once, and the success callbacks then also
				// post it through ViewAdRunnable.
				alveLinLayout.addView(adView);
			}
		}catch(Exception e){
			alveLinLayout.rollover();
		}

	}

	@Override
	public void onFailedToReceiveAd(AdwoAdView adView) {
		Log.d("AdsMOGO SDK", "AdWo failure");
		adView.setListener(null);

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdwoAdView adView) {
		Log.v("AdsMOGO SDK", "AdWo onFailedToReceiveRefreshedAd");
		adView.setListener(null);

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 33));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onReceiveAd(AdwoAdView adView) {
		Log.v("AdsMOGO SDK", "AdWo onReceiveAd");
		adView.setListener(null);

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 33));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onFailedToReceiveAd() {
		Log.d("AdsMOGO SDK", "AdWo FULLSCREEN failure");
		adUtil.setSplashAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceiveAd(FSAd ad) {
		// A null ad starts nothing and causes no rollover, and the splash listener stays set.
		if(ad!=null){
			/**
			 * 重新发射一个Activity，来实现中间加载广告的过程
			 */
			Intent intent = new Intent(activity, AdwoSplashAdActivity.class);
			intent.putExtra("FSAd", ad);
			activity.startActivityForResult(intent, SPLASH_AD_REQUEST);
		}
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "AdWo finish");
	}
}
