/*
 * Loads an AdMob banner into an AlveLinLayout and reports the result back to that layout. handle
 * builds an AdView from the ration key for the layout's activity, registers this adapter as its
 * listener and requests an ad with AlveLinTargeting data. On success the banner is posted into the
 * layout and rotation is rescheduled. On failure the layout rolls over to its next ration.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class GoogleAdMobAdsAdapter extends AlveLinAdapter implements AdListener {
	/**
	 * Set by handle and read by both ad callbacks to check isFinishing, so those callbacks rely on
	 * handle having run first.
	 */
	private Activity activity;
	private AdView adView;
	
	public GoogleAdMobAdsAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
		
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}
	
	protected String birthdayForAlveLinTargeting() {
		GregorianCalendar date = AlveLinTargeting.getBirthDate();
		if (date == null) {
			return null;
		}
		// A birth date of 5 March 1990 formats as "19900305".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(date.getTime());
	}

	/**
	 * Maps the targeting gender to the AdMob request gender; unknown gives null.
	 */
	protected AdRequest.Gender genderForAlveLinTargeting() {
		switch (AlveLinTargeting.getGender()) {
		case MALE:
			return AdRequest.Gender.MALE;
		case FEMALE:
			return AdRequest.Gender.FEMALE;
		default:
			return null;
		}
	}
	
	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "AdMob Finished");
	}
	
	public void handle () {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// If the layout or its activity is gone, nothing is loaded and no rollover happens.
		if (alveLinLayout == null) {
			return;
		}
		
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		
		try
        {
			adView = new AdView(activity, AdSize.BANNER, ration.key);
        }
        catch(Exception ee)
        {
        	Log.e(AlveLinUtil.ALVELIN, ee.toString());
        	// If the AdView cannot be built, the layout rolls over so the slot still tries another
        	// ration.
        	alveLinLayout.rollover();
        	return;
        }
		// The listener must be registered before loadAd, or the success and failure callbacks
		// would not reach this adapter.
		adView.setAdListener(this);
		
		// The request carries only the gender and keywords from AlveLinTargeting. Unknown gender is
		// sent as null.
		AdRequest request = requestForAlveLinLayout(alveLinLayout);
		adView.loadAd(request);
	}
	
	protected void log(String message) {
		Log.d(AlveLinUtil.ALVELIN, "GoogleAdapter " + message);
	}
	
	protected AdRequest requestForAlveLinLayout(AlveLinLayout alveLinLayout) {
		AdRequest ret = new AdRequest();
		ret.setGender(genderForAlveLinTargeting());
		ret.setKeywords(AlveLinTargeting.getKeywordSet());
		return ret;
	}
    	
	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		Log.d(AlveLinUtil.ALVELIN, "GoogleAdMob failure , code is " + errorCode);
		AdView adView = (AdView) ad;
		// Clearing the listener stops this AdView from calling back into the adapter after its
		// first result.
		adView.setAdListener(null);
		if (activity.isFinishing()) {
            return;
        }
        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null) {
            return;
        }
        // A failure hands control back to the layout, which picks the next ration.
        alveLinLayout.rollover();
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(AlveLinUtil.ALVELIN, "GoogleAdMob success");
		AdView adView = (AdView) ad;
		adView.setAdListener(null);
		if (activity.isFinishing()) {
            return;
        }
        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null) {
            return;
        }
		if (!(ad instanceof AdView)) {
			log("invalid AdView");
			return;
		}
		// The view is taken out of the layout before the runnable posted to the layout's handler
		// adds it.
		alveLinLayout.removeView(adView);
        // A success clears the rollover state, and the next rotation is scheduled on a delay.
        alveLinLayout.alveLinManager.resetRollover();
        alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView,1,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        alveLinLayout.rotateThreadedDelayed();
	}

}
