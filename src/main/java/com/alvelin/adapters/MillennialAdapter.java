/*
 * Requests Millennial Media ads for an AlveLinLayout, as a banner or a full-screen interstitial
 * depending on the layout's ad type. handle() first builds a targeting map of gender, age, zip and
 * keywords from AlveLinTargeting. It then either starts a conversion tracker and calls
 * showInterstitial(), or adds a banner MMAdView with the map as its meta values. Both views report
 * to this adapter through MMAdListener. MMAdReturned then chooses between showing the banner and
 * counting an impression, and MMAdFailed calls rollover().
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

public class MillennialAdapter extends AlveLinAdapter implements
		MMAdView.MMAdListener {

	private Activity activity;
	private MMAdView adView;
	/**
	 * The interstitial view of this adapter instance, built with the current activity, key and map.
	 */
	private MMAdView  interAdView;
	/**
	 * Targeting values filled by handle(). showInterstitial() passes the map when it first creates
	 * the interstitial, so handle() must build the map before that.
	 */
	private Hashtable<String, String> map;

	public MillennialAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {

		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();

		map = new Hashtable<String, String>();
		// let's build a map of key-value pairs
		// representing the gender, age, zipcode and keywords of the user
		// that we will pass to the ad views
		AlveLinTargeting.Gender gender = AlveLinTargeting.getGender();
		if (gender == AlveLinTargeting.Gender.MALE) {
			map.put("gender", "male");
		} else if (gender == AlveLinTargeting.Gender.FEMALE) {
			map.put("gender", "female");
		}
		int age = AlveLinTargeting.getAge();
		// An age of -1 is treated as unset and left out of the map.
		if (age != -1) {
			String stringInt = String.valueOf(age);
			map.put("age", stringInt);
		}
		String postalCode = AlveLinTargeting.getPostalCode();
		if (!TextUtils.isEmpty(postalCode)) {
			map.put("zip", postalCode);
		}
		String keywords = null;
		Set<String> keywordSet = AlveLinTargeting.getKeywordSet();
		// A keyword set wins and is joined with commas in its iteration order, so news and sports
		// give news,sports. The plain keywords string is used only when there is no set.
		if (keywordSet != null) {
			keywords = TextUtils.join(",", keywordSet);
		} else {
			keywords = AlveLinTargeting.getKeywords();
		}

		if (!TextUtils.isEmpty(keywords)) {
			map.put("keywords", keywords);
		}
		// layout ad type 1 is the banner, 6 the full screen ad
		if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {
			// Banner layouts also get a fixed vendor entry and a 320 by 53 size.
			map.put("vendor", "alveLin");
			map.put("height", "53");
			map.put("width", "320");
		}

		// Ad types other than full-screen and banner make no request.
		if (alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD) {
			MMAdView.startConversionTrackerWithGoalId(activity,
					"12345");
			showInterstitial(activity, ration.key);
		} else if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {
			adView = new MMAdView(activity, ration.key, "MMBannerAdBottom", -1);
			adView.setId(1897808289);
			alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The banner gets the map and this adapter as listener before callForAd() starts the
			// request.
			adView.setMetaValues(map);
			adView.setListener(this);
			adView.callForAd();
		}

	}

	public void showInterstitial(Activity context, String key) {
		// A null context makes the call do nothing.
		if (context != null) {
			// The view is created once per adapter, with this call's context, key and map.
			if (interAdView == null) {

				interAdView = new MMAdView(context,key,"MMFullScreenAdTransition", true, map) ;
				interAdView.setId(1897808290);
			}
			// The listener is set again on every call because MMAdReturned clears it. Each call
			// issues a new request on the same view.
			interAdView.setListener(this);
			interAdView.callForAd();
		}
	}

	@Override
	public void MMAdClickedToNewBrowser(final MMAdView adView) {
		Log.d("AdsMOGO SDK", "Millennial Ad clicked, new browser launched");

	}

	@Override
	public void MMAdClickedToOverlay(final MMAdView adView) {
		Log.d("AdsMOGO SDK", "Millennial Ad Clicked to overlay");
	}

	@Override
	public void MMAdFailed(final MMAdView adView) {
		Log.d("AdsMOGO SDK", "Millennial failure");
		// Only the view that failed is detached. rollover() runs while the activity is active and
		// the layout is still referenced.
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
	public void MMAdOverlayLaunched(final MMAdView adView) {
		Log.d("AdsMOGO SDK", "Millennial Ad Overlay Launched");
	}

	@Override
	public void MMAdRequestIsCaching(final MMAdView adView) {
		Log.d("AdsMOGO SDK", "Millennial Ad Request Is Caching");
	}

	@Override
	public void MMAdReturned(final MMAdView adView) {
		Log.d("AdsMOGO SDK", "Millennial success");
		// Here adView is the parameter, which hides the field. The view that returned is detached,
		// and so is the interstitial if one exists.
		if(adView != null)adView.setListener(null);
		if(interAdView != null)interAdView.setListener(null);
		
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// The activity is read again from the layout instead of relying on the field set in
		// handle().
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		if (!activity.isFinishing()) {

			// Banners reset rollover, post the returned view with the fixed value 6 and schedule
			// the next rotation. Full-screen ads only count an impression and schedule no
			// rotation.
			if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {

				alveLinLayout.alveLinManager.resetRollover();
				alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
						adView, 6));
				alveLinLayout.rotateThreadedDelayed();
			} else if (alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD) {
				Log.d("AdsMOGO SDK", "Full Screen Count Imp.");
				alveLinLayout.countImpAd();
			}

		}
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "Millennial Finished");
	}

	@Override
	public void click() {

		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
