/*
 * Connects a second ad SDK to the AlveLinLayout layer. For ad type 1, handle() builds a banner,
 * registers this adapter as its listener and adds it to the layout at once; for type 6, it asks
 * the SDK's singleton full-screen utility to load a splash ad, with this adapter as the listener.
 * The banner receive callbacks and the full-screen failure callback clear their listener, then
 * call rollover() or reset the rollover and post the banner. They skip both steps when the
 * activity is finishing or the layout is gone. A received full-screen ad is shown by starting the
 * SDK's splash activity for a result.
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

public class AdwoAdapter extends AlveLinAdapter implements
		AdListener, SplashAdListener {

	private AlveLinLayout alveLinLayout;

	private Activity activity;

	private AdwoAdView adView;

	private FSAdUtil adUtil;
	
	/**
	 * Request code for startActivityForResult; the result goes to the activity's onActivityResult,
	 * not to this adapter.
	 */
	static final int SPLASH_AD_REQUEST = 10;

	public AdwoAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		alveLinLayout = alveLinLayoutReference.get();
		if (null == alveLinLayout) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (null == activity) {
			return;
		}
		try {
			if (alveLinLayout.getAdType() == 1) {
				Extra extra = new Extra();

				int bgColor = Color.rgb(extra.bgRed, extra.bgGreen,
						extra.bgBlue);
				// The banner is built with the application context rather than the activity, and
				// the ration's test flag is passed through.
				adView = new AdwoAdView(
						activity.getApplicationContext(), ration.key,
						4194432, bgColor, ration.testmodel,
						0);
				adView.setListener(this);
				alveLinLayout.addView(adView);
			}else if(alveLinLayout.getAdType() == 6){
				adUtil = FSAdUtil.getInstance();
				adUtil.setSplashAdListener(this);
				// For any ad type other than 1 or 6, nothing is requested and rollover() is not
				// called.
				adUtil.loadAd(activity, ration.key, true);
			}
			
		} catch (Exception e) {
			// Any exception during setup, not only an argument error, leads to rollover().
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onFailedToReceiveAd(AdwoAdView view) {
		Log.d("AdsMOGO SDK", "AdWo failure");
		adView.setListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdwoAdView view) {
	}

	@Override
	public void onReceiveAd(AdwoAdView adView) {
		Log.d("AdsMOGO SDK", "AdWo success");
		// The parameter hides the field here, so the listener is cleared on the view the SDK
		// reported.
		adView.setListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}

			alveLinLayout.alveLinManager.resetRollover();
			adView.finalize();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 33));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onFailedToReceiveAd() {
		Log.d("AdsMOGO SDK", "AdWo FULLSCREEN failure");
		adUtil.setSplashAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.rollover();
		}

	}

	@Override
	public void onReceiveAd(FSAd fsAd) {
		// A null ad does nothing: no splash activity starts and rollover() is not called.
		if (fsAd != null) {
			Intent splashAdsIntent = new Intent(activity,
					AdwoSplashAdActivity.class);
			splashAdsIntent.putExtra("FSAd", fsAd);
			activity.startActivityForResult(splashAdsIntent, SPLASH_AD_REQUEST);
		}
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "AdWo FULLSCREEN finish");
	}
}
