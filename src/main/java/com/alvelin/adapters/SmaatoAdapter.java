/*
 * Serves banners from the Smaato SOMA SDK inside an AlveLinLayout rotation. handle builds a
 * SOMABanner from the ration key, the layout's colours and the targeting values, registers this
 * adapter as its AdListener and starts an asynchronous load. The SDK then calls onReceiveAd or
 * onFailedToReceiveAd. Success resets the rollover, posts the view to the layout's handler and
 * restarts the rotation timer, while failure rolls over to the next network. Both callbacks depend
 * on the activity field that handle stores, and the flag set just before loading lets only the
 * first onReceiveAd per handle act.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.AlveLinTargeting.Gender;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.smaato.SOMA.AdDownloader;
import com.smaato.SOMA.AdDownloader.MediaType;
import com.smaato.SOMA.AdListener;
import com.smaato.SOMA.ErrorCode;
import com.smaato.SOMA.SOMABanner;
import com.smaato.SOMA.SOMAReceivedBanner;

import org.json.JSONException;
import org.json.JSONObject;

public class SmaatoAdapter extends AlveLinAdapter implements AdListener {
	private SOMABanner	adView;
	private Activity	activity;
	private boolean	flag;

	private int			PublisherId	= 0;
	private int			AdSpaceId	= 0;

	/**
	 * The ration key must be JSON text holding integer PublisherId and AdSpaceId, e.g.
	 * {"PublisherId":1,"AdSpaceId":2} sets both; a missing or non-integer field makes getInt throw
	 * JSONException to whoever builds the adapter.
	 */
	public SmaatoAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
		JSONObject jsonObject = new JSONObject(this.ration.key);

		PublisherId = jsonObject.getInt("PublisherId");
		AdSpaceId = jsonObject.getInt("AdSpaceId");
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		MediaType mediaType = MediaType.TXT;
		
		// Math.random() lies in [0,1), so the product truncates to 0 or 1, picking text or image
		// media with about equal odds.
		int random = (int) (Math.random() * 2);
		
		switch (random) {
			case 0:
				mediaType = MediaType.TXT;
				break;
			case 1:
				mediaType = MediaType.IMG;
				break;
			case 2:
				mediaType = MediaType.SKY;
				break;
		}
		
		// If the SDK rejects an id or the media type with IllegalArgumentException, the adapter
		// rolls over to the next network rather than loading a half-configured banner.
		try {
			adView = new SOMABanner(activity);
			adView.setPublisherId(PublisherId);
			adView.setAdSpaceId(AdSpaceId);
			adView.setMediaType(mediaType);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		// With auto refresh off, new ads come only from the layout's rotation, which onReceiveAd
		// restarts.
		adView.setAutoRefresh(false);
		SOMABanner.AnimationType animationtype = SOMABanner.AnimationType.RANDOM_ANIMATION;
		adView.setAnimationType(animationtype);

		Extra extra = alveLinLayout.extra;
		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
		int fgColor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);

		adView.setFontColor(fgColor);
		adView.setSOMABackgroundColor(bgColor);

		// Gender is sent only for FEMALE or MALE and age only when positive, so unset targeting
		// adds nothing to the request.
		Gender gender = AlveLinTargeting.getGender();
		if (gender == Gender.FEMALE) {
			adView.setGender("female");
		} else if (gender == Gender.MALE) {
			adView.setGender("male");
		}
		int age = AlveLinTargeting.getAge();
		if(age > 0){
			adView.setAge(age);
		}
		
		adView.addAdListener(this);
		// Set before the load starts so the first onReceiveAd is acted on; onReceiveAd clears it
		// so later deliveries for the same banner are ignored.
		flag = true;
		adView.asyncLoadNewBanner();
	}

	public void onFailedToReceiveAd(AdDownloader downloader, ErrorCode errorCode) {
		Log.d(AlveLinUtil.ALVELIN, "Smaato onFailedToReceiveAd");
		// This uses the activity stored by handle; once it is finishing, no rollover is requested.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	public void onReceiveAd(AdDownloader downloader, SOMAReceivedBanner banner) {
		if (flag) {
			Log.d(AlveLinUtil.ALVELIN, "Smaato success");
			// When the activity is finishing the banner is dropped, but flag is still cleared
			// below so a later delivery is ignored too.
			if (!activity.isFinishing()) {
				AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
				if (alveLinLayout == null) {
					return;
				}
				// 将成功信息推送到AdMogoLayout中
				alveLinLayout.alveLinManager.resetRollover();
				// 利用handler pushSubview（切换到主线程） 
				alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 35));
				// 利用handler rotateAd 开启计时线程（切换到主线程） 
				alveLinLayout.rotateThreadedDelayed();
			}
			flag = false;
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "Smaato finish");
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
