/*
 * Shows a Domob banner inside an AlveLinLayout and reports the outcome back to it. handle() builds
 * the view from the ration key, applies gender, birth date and postal code from AlveLinTargeting,
 * adds the view centred in the layout and asks for an ad. The SDK then calls onReceivedFreshAd or
 * onFailedToReceiveFreshAd on this listener. On success the rollover state is reset, the view is
 * posted for display and the next rotation is scheduled. On failure the layout rolls over to the
 * next network. The activity captured in handle() is shared with both callbacks.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import cn.domob.android.ads.DomobAdListener;
import cn.domob.android.ads.DomobAdView;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * @Description Domob Ad Adapter
 */
public class DomobAdapter extends AlveLinAdapter implements DomobAdListener {

	private DomobAdView adView;

	/**
	 * Set in handle() and read by both ad callbacks, so handle() must run before the SDK reports a
	 * result.
	 */
	private Activity activity;

	public DomobAdapter(AlveLinLayout alveLinLayout, Ration ration) {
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
		int bgColor = Color.rgb(alveLinLayout.extra.bgRed,
				alveLinLayout.extra.bgGreen,
				alveLinLayout.extra.bgBlue);
		
		try { 
			// If the constructor rejects the key with IllegalArgumentException, the layout rolls
			// over to the next ration instead of leaving an empty slot.
			adView = new DomobAdView(activity, ration.key, "320x50");
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		
		adView.setOnAdListener(this);

		AlveLinTargeting.Gender gender = AlveLinTargeting.getGender();
		if (gender == AlveLinTargeting.Gender.FEMALE) {
			adView.setUserGender("female");
		} else if (gender == AlveLinTargeting.Gender.MALE) {
			adView.setUserGender("male");
		}

		GregorianCalendar birthDate = AlveLinTargeting.getBirthDate();
		if (birthDate != null) {
			// Sends the birth date as year-month-day; a calendar on 5 March 1990 becomes
			// 1990-03-05.
			adView.setUserBirthdayStr(new SimpleDateFormat("yyyy-MM-dd").format(birthDate.getTime()));
		}

		String postalCode = AlveLinTargeting.getPostalCode();
		if (!TextUtils.isEmpty(postalCode)) {
			adView.setUserPostcode(postalCode);
		}

		adView.setBackgroundColor(bgColor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		alveLinLayout.addView(adView, params);
		adView.requestAdForAggregationPlatform();
	}

	@Override
	public void onFailedToReceiveFreshAd(DomobAdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "Domob Failed");
		this.adView = null;
		// Rolling over while the activity is finishing would start a new request for a screen that
		// is closing.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceivedFreshAd(DomobAdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "Domob Success");
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			// Resets rollover before the view is posted, and schedules the next rotation
			// afterwards, so each success restarts the normal rotation cycle.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(
					alveLinLayout, adView, 29));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void finish() {
		if (adView != null) {
			adView = null;
		}
		Log.d(AlveLinUtil.ALVELIN, "Domob Finished");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

	public void onLandingPageClose() {
		Log.d(AlveLinUtil.ALVELIN, "Domob LandingPageClose");
	}

	public void onLandingPageOpening() {
		Log.d(AlveLinUtil.ALVELIN, "Domob LandingPageOpening");
	}

}
