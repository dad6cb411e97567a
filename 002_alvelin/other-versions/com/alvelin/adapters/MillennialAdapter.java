/*
 * Requests a Millennial ad after building a metadata map from AlveLinTargeting: gender, age,
 * postal code and keywords. Ad type 1 also gets a vendor entry and a fixed 320 by 53 size. Type 6
 * starts conversion tracking and requests the interstitial. Type 7 does nothing. Any other type
 * adds a banner to the layout, sets the map and calls for an ad. Failures roll over; a returned ad
 * is shown for type 1 and counted as an impression for type 6.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;
import java.util.Set;

/**
 * Serves Millennial ads with targeting taken from AlveLinTargeting. Banners get their own MMAdView,
 * and ad type 6 its own interstitial view.
 */
public class MillennialAdapter extends AlveLinAdapter implements MMAdView.MMAdListener {

	public MillennialAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	private MMAdView adView;
	/**
	 * Created once per adapter instance, with that call's activity, apid and map.
	 */
	private MMAdView interAdView = null;
	private Hashtable<String, String> map;
	private Activity activity;

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		activity = alveLinLayout.activityReference.get();

		// Instantiate a Hashtable object that will contain our request
		// parameters
		map = new Hashtable<String, String>();

		// Supply your MMAdView with targeting parameters
		AlveLinTargeting.Gender gender = AlveLinTargeting.getGender();
		// A gender that is neither male nor female adds no "gender" entry.
		if (gender == AlveLinTargeting.Gender.MALE) {
			map.put("gender", "male");
		} else if (gender == AlveLinTargeting.Gender.FEMALE) {
			map.put("gender", "female");
		}

		int age = AlveLinTargeting.getAge();
		// -1 means no age is set, so the "age" entry is left out.
		if (age != -1) {
			map.put("age", String.valueOf(age));
		}

		String zip = AlveLinTargeting.getPostalCode();
		if (!TextUtils.isEmpty(zip)) {
			map.put("zip", zip);
		}

		String keywords = null;
		Set<String> keywordSet = AlveLinTargeting.getKeywordSet();
		// A keyword set wins over the plain keyword string; a set of "news" and "sport" joins to
		// "news,sport", in the set's iteration order.
		if (keywordSet != null) {
			keywords = TextUtils.join(",", keywordSet);
		} else {
			keywords = AlveLinTargeting.getKeywords();
		}
		if (!TextUtils.isEmpty(keywords)) {
			map.put("keywords", keywords);
		}

		// Only type 1 requests carry the vendor tag and the 320 wide by 53 high size.
		if (alveLinLayout.getAdType() == 1) {
			map.put("vendor", "alveLin");
			map.put("height", "53");
			map.put("width", "320");
		}

		if (alveLinLayout.getAdType() == 6) {
			MMAdView.startConversionTrackerWithGoalId(activity, "12345");
			showInterstitial(activity, ration.key);

		}else if(alveLinLayout.getAdType() == 7){
			
		} else {
			// create the MMAdView
			adView = new MMAdView(activity, ration.key,
					"MMBannerAdBottom",
					-1);

			adView.setId(1897808289);

			// Add it to the layout
			ViewGroup.LayoutParams mmAdViewLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			alveLinLayout.addView(adView, mmAdViewLayoutParams);

			// set the meta-data in the ad and call for the ad request
			adView.setMetaValues(map);
			adView.setListener(this);
			adView.callForAd();
		}
	}

	// Method will show the interstitial ad
	public void showInterstitial(Activity activity, String apid) {
		// instantiate the ad view
		if (activity != null) {
			if (interAdView == null) {
				interAdView = new MMAdView(activity, apid,
						"MMFullScreenAdTransition", true, map);
				interAdView.setId(1897808290);
			}

			// The listener is reattached on every call because MMAdReturned clears it on the
			// view.
			interAdView.setListener(this);
			interAdView.callForAd();
		}
	}

	@Override
	public void MMAdClickedToNewBrowser(MMAdView view) {
		Log.d("AdsMOGO SDK", "Millennial Ad clicked, new browser launched");
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView view) {
		Log.d("AdsMOGO SDK", "Millennial Ad Clicked to overlay");
	}

	@Override
	public void MMAdFailed(MMAdView view) {
		Log.d("AdsMOGO SDK", "Millennial failure");
		// Clearing the listener first means later events from this view no longer reach the
		// adapter, even when it returns early below.
		view.setListener(null);
		if (activity.isFinishing()) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		alveLinLayout.rollover();
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView view) {
		Log.d("AdsMOGO SDK", "Millennial Ad Overlay Launched");
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView view) {
		Log.d("AdsMOGO SDK", "Millennial Ad Request Is Caching");
	}

	@Override
	public void MMAdReturned(MMAdView view) {
		Log.d("AdsMOGO SDK", "Millennial success");

		if (view != null) {
			view.setListener(null);
		}

		// Both listeners are cleared, since the returned view may be either the banner or the
		// interstitial.
		if (interAdView != null) {
			interAdView.setListener(null);
		}

		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// The activity is read again from the layout, so a stale field is not used after the
		// layout's activity has gone.
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		if (activity.isFinishing()) {
			return;
		}

		// Type 1 displays the view and schedules the next rotation; type 6 only counts an
		// impression; other types stop after clearing the listeners.
		if (alveLinLayout.getAdType() == 1) {
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, view, 6));
			alveLinLayout.rotateThreadedDelayed();
		}else if(alveLinLayout.getAdType() == 6){
			Log.d("AdsMOGO SDK", "Full Screen Count Imp.");
			alveLinLayout.countImpAd();
		}
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "Millennial Finished");
	}

}
