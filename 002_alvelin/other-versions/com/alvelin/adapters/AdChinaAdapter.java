/*
 * Bridges an ad SDK into the rotating ad layout. handle() reads the layout and activity from weak
 * references and pushes optional targeting values, the phone number and the screen resolution into
 * the SDK's static AdManager. It then picks a request by the layout's ad type: 6 builds a
 * ShrinkFSAdView, 7 only sets a video ad space id, and any other type starts a banner. The SDK
 * answers through the AdListener callbacks, which report success to the layout or ask it to roll
 * over. Those callbacks read the activity field set in handle(), so handle() must run first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.adchina.android.ads.AdEngine;
import com.adchina.android.ads.AdListener;
import com.adchina.android.ads.AdManager;
import com.adchina.android.ads.views.AdView;
import com.adchina.android.ads.views.ShrinkFSAdView;
import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;

import java.io.IOException;
import java.io.InputStream;

public class AdChinaAdapter extends AlveLinAdapter implements AdListener{
	/**
	 * Set by handle() and read by the callbacks, which call activity.isFinishing() on it, so they
	 * depend on handle() having passed its activity check.
	 */
	private Activity activity;
	private AlveLinLayout alveLinLayout;
	/**
	 * engine is static, so every instance of this adapter shares it; each handle() call replaces
	 * what the previous one stored. adView is this instance's own banner view.
	 */
	private static AdEngine engine;
	private AdView adView;
	/**
	 * Lets onRefreshAd report only one refresh per banner request: handle() sets it on the banner
	 * path and the first onRefreshAd clears it.
	 */
	private boolean flag = true;
	private ShrinkFSAdView mShrinkFSAdView;
	
	public AdChinaAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		// Both references are weak; if the layout or its activity is gone, the request is dropped
		// without a rollover.
		alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		AdManager.setDebugMode(false);
		AdManager.setLogMode(false);
		String appName = AlveLinTargeting.getAppName();
		// Each targeting value goes to the SDK only when it is non-empty, so both null and "" skip
		// the setter.
		if (!TextUtils.isEmpty(appName)) {
			AdManager.setAppName(appName);
		}
		String keywords = AlveLinTargeting.getKeywords();
		if (!TextUtils.isEmpty(keywords)) {
			AdManager.setContentTargeting(keywords);
		}
		String birthDay = AlveLinTargeting.getBirthday();
		if (!TextUtils.isEmpty(birthDay)) {
			AdManager.setBirthday(birthDay);
		}
		String postalCode = AlveLinTargeting.getPostalCode();
		if (!TextUtils.isEmpty(postalCode)) {
			AdManager.setPostalCode(postalCode);
		}
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		try {
			number = tm.getLine1Number();
		} catch (SecurityException e) {
			// Without the phone-state permission no number is set.
		}
		// A null or empty number from the call is skipped in the same way as a missing permission.
		if (!TextUtils.isEmpty(number)) {
			AdManager.setTelephoneNumber(number);
		}
		try {
			engine = AdEngine.initAdEngine(activity);
			AdEngine.getAdEngine();
			AdEngine.setAdListener(this);
			WindowManager wm = activity.getWindowManager();
			Display display = wm.getDefaultDisplay();
			// Width and height are joined with an x, so a 480 by 800 display gives "480x800".
			String resolution = new StringBuilder(String.valueOf(display.getWidth())).append("x").append(display.getHeight()).toString();
			AdManager.setResolution(resolution);
			if(alveLinLayout.getAdType()==6){
				AdManager.setShrinkFSAdspaceId(ration.key);
				mShrinkFSAdView = new ShrinkFSAdView(activity);
				mShrinkFSAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				AdEngine.getAdEngine().setShrinkFSAdView(mShrinkFSAdView);
				engine.startShrinkFSAd();
			}else if(alveLinLayout.getAdType()==7){
				AdManager.setVideoAdspaceId(ration.key);
			}else{
				AdManager.setAdspaceId(ration.key);
				adView = new AdView(activity);
				Extra extra = alveLinLayout.extra;
				int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
				adView.setBackgroundColor(bgColor);
				// The banner is handed to the engine, not added to the layout; the layout only
				// gets it through ViewAdRunnable in onReceiveAd or onRefreshAd.
				engine.addBannerAdView(adView);
				engine.startBannerAd();
				flag = true;
			}
			
		}catch(IllegalArgumentException e){
			alveLinLayout.rollover();
		}
		
	}

	@Override
	public boolean OnRecvSms(AdView adView, String message) {
		return false;
	}

	@Override
	public void onFailedToPlayVideoAd() {
		Log.d("AdsMOGO SDK", "AdChina onFailedToPlayVideoAd");
	}

	@Override
	public void onReceiveAd(AdView adView) {
		Log.d("AdsMOGO SDK", "AdChina BannerAd success");
		AdEngine engine = AdEngine.getAdEngine();
		engine.setAdListener(null);
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// On success the rollover state is reset, the banner is posted to the layout's handler
			// through ViewAdRunnable, and the next rotation is scheduled; onRefreshAd repeats
			// these same three steps.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 21));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onFailedToReceiveAd(AdView adView) {
		Log.d("AdsMOGO SDK", "AdChina onFailedToReceiveAd");
		AdEngine engine = AdEngine.getAdEngine();
		engine.setAdListener(null);
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
			// Here adView is the parameter, which shadows the field, so the null assignment
			// changes only the local reference and the field still holds the banner.
			adView.destroyDrawingCache();
			adView = null;
		}
	}

	@Override
	public void onFailedToReceiveVideoAd() {
		Log.d("AdsMOGO SDK", "AdChina onFailedToReceiveVideoAd");
		AdEngine engine = AdEngine.getAdEngine();
		engine.setAdListener(null);
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
			// A video ad space (type 7) builds no banner view.
			if (adView != null) {
				adView.destroyDrawingCache();
				adView = null;
			}
		}
	}

	@Override
	public void onFailedToRefreshAd(AdView adView) {
	}

	@Override
	public void onPlayVideoAd() {
		Log.d("AdsMOGO SDK", "AdChina PlayVideoAd success");
	}

	@Override
	public void onRefreshAd(AdView adView) {
		// Only the first refresh after handle() counts as a received banner; later refreshes just
		// return.
		if(flag){
			Log.d("AdsMOGO SDK", "AdChina onRefreshAd");
			flag = false;
			AdEngine engine = AdEngine.getAdEngine();
			engine.setAdListener(null);
			if (!activity.isFinishing()) {
				AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
				if (alveLinLayout == null) {
					return;
				}
				alveLinLayout.alveLinManager.resetRollover();
				alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 21));
				alveLinLayout.rotateThreadedDelayed();
			}
		}
	}

	@Override
	public void finish() {
		alveLinLayout.removeView(adView);
		Log.d("AdsMOGO SDK", "AdChina Finished");
		if(adView!=null){
			adView = null;
		}
	}

	@Override
	public void onDisplayFullScreenAd() {
	}

	@Override
	public void onFailedToReceiveFullScreenAd() {
	}

	@Override
	public void onFailedToReceiveShrinkFSAd(ShrinkFSAdView shrinkFSAdView) {
		
		Log.d("AdsMOGO SDK", "AdChina onFailedToReceiveFullScreenAd");
		AdEngine engine = AdEngine.getAdEngine();
		engine.setAdListener(null);
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
			if(mShrinkFSAdView!=null){
				mShrinkFSAdView.destroyDrawingCache();
				mShrinkFSAdView = null;
			}
		}
	}

	@Override
	public void onReceiveFullScreenAd() {
	}

	@Override
	public void onReceiveShrinkFSAd(ShrinkFSAdView shrinkFSAdView) {

		Log.d("AdsMOGO SDK", "AdChina FullScreenAd success");
		AdEngine engine = AdEngine.getAdEngine();
		engine.setAdListener(null);
		
		if (!activity.isFinishing()) {
			// This assigns the field rather than a local, because the close button's touch
			// listener below reads alveLinLayout when it fires.
			alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			ImageButton mCloseButton = new ImageButton(activity);

			// The close icon comes from a classpath resource, and the stream is closed right after
			// BitmapDrawable has read it.
			InputStream is = this.getClass().getResourceAsStream("/com/alvelin/assets/close_btn.png");
			Drawable frame = new BitmapDrawable(is);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
	        mCloseButton.setImageDrawable(frame);
			mCloseButton.setBackgroundColor(0);
			// Any touch on the button, not just a click, removes every child of the layout, both
			// the ad and the button, and returns true to consume the event.
			mCloseButton.setOnTouchListener(new View.OnTouchListener() {  
		           public boolean onTouch(View v, MotionEvent event) {
		        	   alveLinLayout.removeAllViews();
		        	   return true;  
		           }
		     });
			// The ad view is added before the button. Unlike the banner path, this path posts no
			// ViewAdRunnable and schedules no rotation; it only resets rollover and calls
			// countImpAd.
			alveLinLayout.addView(mShrinkFSAdView);
			alveLinLayout.addView(mCloseButton);
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.countImpAd();
		}
	}
}
