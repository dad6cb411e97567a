/*
 * Shows a Baidu ad through its AdService and feeds the result back to the AlveLinLayout. The
 * ration key is a JSON object holding AppID and AppSEC. handle() sets these statically on AdView,
 * then creates an AdService with a random AdType inside a centred container. The SDK then calls
 * back into this adapter. onAdReady fetches the view, colours it from the layout's extra settings
 * and posts it for display. onAdFailed rolls over to the next network. onAdReady also stores the
 * impression URL that PingBaiduUrlRunnable later requests, so the static baiduImp and baiduImpUrl
 * are shared by all instances.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.baidu.mobads.AdService;
import com.baidu.mobads.AdType;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduJsonAdapter extends AlveLinAdapter implements AdViewListener{

	// 百度广告展示中时为1，下一条广告展示时补发百度展示统计
	public static int baiduImp = 0;
	/**
	 * Built in onAdReady from the format string, the manager key and the ration nid; because it is
	 * static, the most recent successful ad decides which URL gets pinged.
	 */
	private static String baiduImpUrl;

	/**
	 * Clears the pending-impression flag and then sends a GET to the stored URL; any error is only
	 * logged, so whoever posts this runnable never sees a failure.
	 */
	public static class PingBaiduUrlRunnable implements Runnable {
		@Override
		public void run() {
			baiduImp = 0;
			try {
				new DefaultHttpClient().execute(new HttpGet(baiduImpUrl));
			} catch (Exception e) {
				Log.w(AlveLinUtil.ALVELIN, "Caught Exception in PingBaiduUrlRunnable", e);
			}
		}
	}
	
	public BaiduJsonAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
		// Captured once here; it is the context for the container built in handle(), and its
		// finishing state gates both result callbacks.
		activity = alveLinLayout.activityReference.get();
	}
	
	AdView adView;
	AdService adService;
	
	/**
	 * Copied from the layout near the end of handle() and read by onAdReady for colours, so
	 * onAdReady relies on handle() having completed.
	 */
	Extra extra;
	
	private Activity activity;
	
	private AdType getRandomAdType(){
		Random random = new Random();
		AdType[] types = AdType.values();

		// nextFloat lies in [0, 1), so the index always stays in bounds; with three types, 0.7
		// gives index 2.
		int index = (int)(random.nextFloat() * types.length);

		return types[index];
	}
	
	@Override
	public void handle() {
		
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) {
			Log.w(AlveLinUtil.ALVELIN,"alveLinLayout get fail");
			return;
		}
		
		Context context = alveLinLayout.activityReference.get();
		if(context == null) {
			Log.w(AlveLinUtil.ALVELIN,"context get fail");
			return;
		}
		
		try {
			// getString throws JSONException when a key is missing, and the catch below turns that
			// into a rollover; empty values are handled by the check that follows.
			final JSONObject baiduKeyObj = new JSONObject(ration.key);
			String appId = baiduKeyObj.getString("AppID");
			String appSec = baiduKeyObj.getString("AppSEC");
			
			if (TextUtils.isEmpty(appSec) || TextUtils.isEmpty(appId)) {
				alveLinLayout.rollover();
				return;
			}
			
			// These setters are static, so the credentials apply to every AdView, not only this
			// adapter's.
			AdView.setAppSec(appSec);
			AdView.setAppSid(appId);
			
			final RelativeLayout relativeLayout = new RelativeLayout(activity);
			
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
			// This adapter is passed in as the listener; the ad view itself is fetched only once
			// onAdReady fires.
			adService = new AdService(context, getRandomAdType(), relativeLayout, adViewLayoutParams, this);
		
			RelativeLayout.LayoutParams adWidgetLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adWidgetLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
			alveLinLayout.addView(relativeLayout, adWidgetLayoutParams);
			
			extra = alveLinLayout.extra;
			
		} catch (JSONException jex) {
			Log.e(AlveLinUtil.ALVELIN, "get Bidu key fail", jex);
			alveLinLayout.rollover();
		} catch (Exception e) {
			Log.e(AlveLinUtil.ALVELIN, "create BaiduView fail", e);
			alveLinLayout.rollover();
		}
		
	}

	/**
	 * Clicks are counted in onAdClick from the SDK callback, so this hook does nothing.
	 */
	@Override
	public void click() {
		
	}

	@Override
	public void onAdClick() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout != null){
			alveLinLayout.countClick();
		}
	}

	@Override
	public void onAdFailed(String msg) {
		Log.d(AlveLinUtil.ALVELIN, "Baidu Fail msg is " + msg);
		if (adView != null) {
			adView = null;
		}
		
		// No rollover happens when the activity is gone or finishing, because a new request would
		// target a closing screen.
		if (activity == null || activity.isFinishing()) return;
			
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;
		
		alveLinLayout.rollover();
	}

	@Override
	public void onAdReady() {
		Log.d(AlveLinUtil.ALVELIN, "Baidu AdReady");
		try {
			// If fetching or styling the view throws, the catch below rolls over, the same as a
			// failed ad.
			adView = adService.requestAdView();
			adView.setBackgroundColor(Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue));
			adView.setTextColor(Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue));
			
			Log.d(AlveLinUtil.ALVELIN, "Baidu Success");
			
			if (activity == null || activity.isFinishing()) return;
			
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if(alveLinLayout == null) return;
			
			alveLinLayout.alveLinManager.resetRollover();
			// Stored before the view is posted; PingBaiduUrlRunnable reads it later to report this
			// impression.
			baiduImpUrl = String.format(AlveLinUtil.urlBaiduImp, alveLinLayout.alveLinManager.keyAlveLin, ration.nid);
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView,
					44));
			alveLinLayout.rotateThreadedDelayed();
			
		} catch (Exception e) {
			Log.e(AlveLinUtil.ALVELIN, "BaiBu AdReady fail : ", e);
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				alveLinLayout.rollover();
			}
		}
	}

	@Override
	public void onAdShow() {
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout != null){
			// Impressions are counted when the SDK reports the ad as shown, not when onAdReady
			// posts the view.
			alveLinLayout.countImpAd();
		}
	}

	@Override
	public void onAdSwitch() {
		
	}

	@Override
	public void finish() {
		// Releases nothing; the adView and adService references are kept and only a log line is
		// written.
		Log.d(AlveLinUtil.ALVELIN, "BaiDu Finished");
	}

}
