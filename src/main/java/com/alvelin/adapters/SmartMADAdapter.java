/*
 * Shows SmartMAD banner ads inside an AlveLinLayout. The constructor reads the app and ad-space
 * IDs from the ration's JSON key. handle() sends any gender and age targeting, creates an AdView,
 * registers this adapter as its listener and adds the view to the layout. The SDK then calls
 * onAdEvent, which either posts the view for display and, for normal banners, schedules the next
 * rotation, or tells the layout to roll over to the next source.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.AlveLinTargeting.Gender;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.madhouse.android.ads.AdListener;
import com.madhouse.android.ads.AdManager;
import com.madhouse.android.ads.AdView;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartMADAdapter extends AlveLinAdapter implements AdListener {
	private AdView	adView;
	private Activity	activity;
	private String		AppID		= null;
	private String		AdSpaceID	= null;
	public SmartMADAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
		// ration.key must be a JSON object holding both "AppID" and "AdSpaceID". getString throws
		// JSONException if either is missing, and the constructor passes that on to its caller.
		JSONObject jsonObject = new JSONObject(this.ration.key);

		AppID = jsonObject.getString("AppID");
		AdSpaceID = jsonObject.getString("AdSpaceID");
		
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// 防止 重复调用SmartMADAdapter的handle方法
		if (alveLinLayout.getChildAt(0) != null && alveLinLayout.getChildAt(0) instanceof AdView) {
			alveLinLayout.removeAllViews();
		}

		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}


		//性别
		Gender gender = AlveLinTargeting.getGender();
		if(gender != null){
			AdManager.setUserGender(gender.toString());
		}
		
		//年龄
		GregorianCalendar time = AlveLinTargeting.getBirthDate();
		if(time != null){
			// Age is sent only when a birth date is set, as the decimal string of getAge().
			AdManager.setUserAge(String.valueOf(AlveLinTargeting.getAge()));
		}
		
		// If these calls throw IllegalArgumentException, the layout rolls over to the next ad
		// source and no view is added.
		try {
			AdManager.setApplicationId(activity, AppID);
			adView = new AdView(activity, null, 0, AdSpaceID, 600, 0, 2, ration.testmodel);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}

		adView.setListener(this);

		alveLinLayout.addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onAdEvent(AdView view, int event) {
		Log.d(AlveLinUtil.ALVELIN, "SmartMAD on Ad Status");
		AdView mSmartMADAdView = null;
		// The listener is detached at once, so this adapter acts on only the first event from this
		// view.
		view.setListener(null);
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		// activity is the one stored by handle(), so this relies on handle() having run first.
		if (!activity.isFinishing()) {
			// Only event 1 counts as success. Any other value is a failure and causes a rollover.
			if (event == 1) {
				Log.d(AlveLinUtil.ALVELIN, "Smart success");
				mSmartMADAdView = view;
				if(alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD){			//浮层广告的处理
					alveLinLayout.alveLinManager.resetRollover();
					// 利用handler pushSubview（切换到主线程） 
					alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, mSmartMADAdView, 26));
				}else if(alveLinLayout.getAdType() == AlveLinTargeting.VIDEO_AD){		//插屏处理
					
				}else{
					alveLinLayout.alveLinManager.resetRollover();
					// 利用handler pushSubview（切换到主线程） 
					alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, mSmartMADAdView, 26));
					
					// Only this regular-banner branch schedules the next rotation. The full-screen
					// branch just resets the rollover and posts the view.
					alveLinLayout.rotateThreadedDelayed();
				}
			} else {
				Log.d(AlveLinUtil.ALVELIN, "Smart failure");
				mSmartMADAdView = null;
				alveLinLayout.rollover();
			}
		} else {
			// A finishing activity gets the view hidden, with neither display nor rollover.
			view.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onAdFullScreenStatus(boolean status) {
		Log.d(AlveLinUtil.ALVELIN, "SmartMAD on Ad FullScreenStatus");
	}

	@Override
	public void finish() {
		// Only this adapter's reference is dropped. The view stays in the layout until the layout
		// removes it.
		adView = null;
		Log.d(AlveLinUtil.ALVELIN, "SmartMAD Finished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
