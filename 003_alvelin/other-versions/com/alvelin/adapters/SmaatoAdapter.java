/*
 * Wraps a Smaato SOMABanner as an ad source. The constructor reads PublisherId and AdSpaceId from
 * ration.key as JSON. handle() sets up a banner with a random media type, the layout's colours and
 * the targeting values, then loads it asynchronously with this adapter as listener. onReceiveAd
 * pushes the banner through ViewAdRunnable and schedules the next rotation, and
 * onFailedToReceiveAd rolls over; flag makes the success path run once per load.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.smaato.SOMA.AdDownloader;
import com.smaato.SOMA.AdListener;
import com.smaato.SOMA.ErrorCode;
import com.smaato.SOMA.SOMABanner;
import com.smaato.SOMA.SOMAReceivedBanner;

import org.json.JSONException;
import org.json.JSONObject;

public class SmaatoAdapter extends AlveLinAdapter implements AdListener{
	private int PublisherId = 0;
	private int AdSpaceId = 0;
	private Activity activity;
	private SOMABanner adView;
	private boolean flag;
	public SmaatoAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
		// The key must be a JSON object such as {"PublisherId":123,"AdSpaceId":456}; getInt throws
		// JSONException if either field is missing or not a number.
		JSONObject jsonRation = new JSONObject(this.ration.key);
		this.PublisherId = jsonRation.getInt("PublisherId");
		this.AdSpaceId = jsonRation.getInt("AdSpaceId");
	}

	@Override
	public void handle() {
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;

		this.activity = alveLinLayout.activityReference.get();
		if(activity == null) return;
			
		AdDownloader.MediaType mediaType = AdDownloader.MediaType.TXT;
		// Math.random() is in [0,1), so the product truncates to 0 or 1, each with about even
		// odds, choosing TXT or IMG.
		int i = (int)(Math.random() * 2);
		switch (i) {
		case 0:
			mediaType = AdDownloader.MediaType.TXT;
			break;
		case 1:
			mediaType = AdDownloader.MediaType.IMG;
			break;
		case 2:
			mediaType = AdDownloader.MediaType.SKY;
			break;
		}

		// If the banner setters reject the settings, the layout rolls over to the next ration
		// instead of loading.
		try {
			adView = new SOMABanner(activity);
			adView.setPublisherId(PublisherId);
			adView.setAdSpaceId(AdSpaceId);
			adView.setMediaType(mediaType);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		
		// Auto refresh is off so that the layout's own rotation decides when the ad changes.
		adView.setAutoRefresh(false);
		adView.setAnimationType(SOMABanner.AnimationType.RANDOM_ANIMATION);
		
		Extra extra = alveLinLayout.extra;
		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
		int fgColor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);
		
		adView.setFontColor(fgColor);
		adView.setSOMABackgroundColor(bgColor);
		
		AlveLinTargeting.Gender gender =
	        AlveLinTargeting.getGender();
		// Gender is passed only when known, and age only when positive.
		if (gender == AlveLinTargeting.Gender.FEMALE) {
	        adView.setGender("female");
	    }
		else if (gender == AlveLinTargeting.Gender.MALE) {
	    	adView.setGender("male");
	    }
		int age = AlveLinTargeting.getAge();
		if(age>0){
			adView.setAge(age);
		}
		
		
		adView.addAdListener(this);
		
		
		// Set before the load starts so that the first success callback is handled.
		flag = true;
		adView.asyncLoadNewBanner();
		
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "Smaato finish");
	}
	@Override
	public void click() {
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// Only counts the click.
		alveLinLayout.countClick();
	}
	
	@Override
	public void onFailedToReceiveAd(AdDownloader arg0, ErrorCode arg1) {
		Log.d("AdsMOGO SDK", "Smaato onFailedToReceiveAd");
		// Nothing is done for a closing activity, so no rollover starts for a screen that is going
		// away.
		if(activity.isFinishing()) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;
		alveLinLayout.rollover();
	}

	@Override
	public void onReceiveAd(AdDownloader arg0, SOMAReceivedBanner arg1) {
		// Cleared after the first success, so later callbacks for the same load neither push the
		// banner again nor schedule another rotation.
		if(flag){
			Log.d("AdsMOGO SDK", "Smaato success");
			if(!activity.isFinishing()) {
				AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
				if(alveLinLayout == null) return;
				
				alveLinLayout.alveLinManager.resetRollover();
				// The banner view is added through the layout's handler.
				alveLinLayout.handler.post(
						new AlveLinLayout.ViewAdRunnable(alveLinLayout,adView,35));
				alveLinLayout.rotateThreadedDelayed();
			}
			flag = false;
		}
	}
}
