/*
 * Runs the Domob network as one slot in the layout's ad rotation. handle() builds a Domob view
 * styled with the layout's extra colors and forwards any gender, birth date and postal code from
 * the targeting settings. It applies the ration's second key as keywords, adds the view and
 * requests one ad. The success callback resets rollover, posts the view to the layout and
 * schedules the next rotation, while the failure callback rolls over to the next network. Both
 * callbacks detach the listener first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import cn.domob.android.ads.DomobAdListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.util.GregorianCalendar;

public class DomobAdapter extends AlveLinAdapter implements DomobAdListener {

	private DomobAdView adView;
	private Activity activity;

	public DomobAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null)
			return;
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		Extra extra = alveLinLayout.extra;
		// Color.rgb packs the 0-255 components with full alpha; for example 255, 255, 255 gives
		// 0xFFFFFFFF, opaque white.
		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
		int fgColor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);

		try {
			DomobAdManager.setPublisherId(ration.key);
			adView = new DomobAdView(activity);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		adView.setAdListener(this);
		AlveLinTargeting.Gender gender = AlveLinTargeting.getGender();
		// Genders other than FEMALE and MALE are not forwarded, leaving the network's gender
		// unset.
		if (gender == AlveLinTargeting.Gender.FEMALE) {
			DomobAdManager.setGender("female");
		} else if (gender == AlveLinTargeting.Gender.MALE) {
			DomobAdManager.setGender("male");
		}

		GregorianCalendar birthDate = AlveLinTargeting.getBirthDate();
		if (birthDate != null) {
			DomobAdManager.setBirthday(birthDate);
		}

		String zipCode = AlveLinTargeting.getPostalCode();
		// TextUtils.isEmpty is true for both null and an empty string, so neither is forwarded.
		if (!TextUtils.isEmpty(zipCode)) {
			DomobAdManager.setPostalCode(zipCode);
		}

		adView.setBackgroundColor(bgColor);
		adView.setPrimaryTextColor(fgColor);
		adView.setKeywords(ration.key2);
	    alveLinLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    //开始请求新广告
	    adView.requestFreshAd();
	    // 切换广告间隔，为0时则不进行切换。
	    adView.setRequestInterval(0); 
	}

	@Override
	public void onFailedToReceiveFreshAd(DomobAdView domobAdView) {
		Log.d(AlveLinUtil.ALVELIN, "Domob Failed");
		domobAdView.setAdListener(null);
        domobAdView = null;
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceivedFreshAd(DomobAdView domobAdView) {
		Log.d(AlveLinUtil.ALVELIN, "Domob Success");
		domobAdView.setAdListener(null);
		// When the activity is finishing, the ad is neither shown nor followed by a new rotation.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference
					.get();
			if(alveLinLayout == null)
				return;
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					domobAdView, 29));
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
	public void onLandingPageClose() {
		Log.d(AlveLinUtil.ALVELIN, "Domob LandingPageClose");
	}

	@Override
	public void onLandingPageOpening() {
		Log.d(AlveLinUtil.ALVELIN, "Domob LandingPageOpening");
	}

	@Override
	public void click() { 
		AlveLinLayout alveLinLayout = alveLinLayoutReference
		.get();
		alveLinLayout.countClick();
	}
}
