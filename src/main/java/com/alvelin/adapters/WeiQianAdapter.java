/*
 * Plugs an ad SDK's banner view into the AlveLinLayout rotation, reading the SDK's credentials
 * from JSON in the ration key. The constructor parses the two IDs, and handle() creates and
 * initialises the view with the layout's cycle time and the ration's test flag, then attaches it.
 * The callbacks detach themselves and either display the ad and schedule the next rotation, or
 * roll over. activity and adView are assigned in handle() and read by the callbacks, so handle()
 * must run first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.wqmobile.sdk.widget.ADView;
import com.wqmobile.sdk.widget.WQCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiQianAdapter extends AlveLinAdapter implements WQCallback{
	private Activity activity;
	private ADView adView;
	private String AppID = null;
	private String PublisherID = null;

	public WeiQianAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
		
		// The key must be a JSON object with string fields AppID and PublisherID, e.g.
		// {"AppID":"a","PublisherID":"p"}; a non-JSON key or a missing field throws JSONException
		// out of the constructor.
		JSONObject jb = new JSONObject(this.ration.key);
		AppID = jb.getString("AppID");
		PublisherID = jb.getString("PublisherID");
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
		Extra extra = alveLinLayout.extra;
		try {
			// Only the phone banner type creates a view here.
			if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {
				adView = new ADView(activity);
				adView.Init(AppID, PublisherID, extra.cycleTime, ration.testmodel);
			} else {
				alveLinLayout.getAdType();
			}
			
			adView.setAdReceiveCallBack(this);
			alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} catch (Exception e) {
			// Any exception while creating, initialising or adding the view passes rotation to the
			// next ration.
			alveLinLayout.rollover();
		}
	}

	@Override
	public void click() {
		Log.d(AlveLinUtil.ALVELIN, "WeiQian click");
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "WeiQian finish");
	}
	
	public void didReceiveAd() {
		Log.d(AlveLinUtil.ALVELIN, "WeiQian success");
		adView.setAdReceiveCallBack(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 56));
			alveLinLayout.rotateThreadedDelayed();
		}	
	}
	
	public void didFailReceiveAd() {
		Log.d(AlveLinUtil.ALVELIN, "WeiQian failure");
		adView.setAdReceiveCallBack(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			alveLinLayout.rollover();
		}
	}

}
