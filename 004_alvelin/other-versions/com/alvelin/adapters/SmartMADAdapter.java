/*
 * Connects a banner ad SDK to the layout's ad rotation. The constructor reads two IDs from the
 * ration key, and handle() builds the ad view, listens to it and attaches it to the layout. The
 * single status callback then either rolls over to the next network or passes the view to the
 * layout for display. handle() must run before any status arrives, because the callback reads the
 * activity that handle() caches. finish() drops the view reference.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.madhouse.android.ads.AdListener;
import com.madhouse.android.ads.AdManager;
import com.madhouse.android.ads.AdView;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartMADAdapter extends AlveLinAdapter implements AdListener 
{
	private AdView adView = null;
	private Activity activity = null;
	private String AppID = null;
	private String AdSpaceID = null;

	public SmartMADAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException 
	{
		super(alveLinLayout, ration);
		// The ration key must be JSON text holding both AppID and AdSpaceID; if either is missing,
		// getString throws JSONException out of the constructor.
		JSONObject jsonObject = new JSONObject(this.ration.key);
		AppID = jsonObject.getString("AppID");
		AdSpaceID = jsonObject.getString("AdSpaceID");
	}

	@Override
	public void handle() 
	{
		// Both the layout and the activity are held weakly; if either has been collected, no ad is
		// requested and no rollover happens.
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		com.alvelin.AlveLinTargeting.Gender alvelinGender = AlveLinTargeting.getGender();
		if (alvelinGender != null)
			AdManager.setUserGender(alvelinGender.toString());
		
		// Age is derived from the birth date, so when no birth date is set, no age is sent.
		GregorianCalendar alvelinBirthday = AlveLinTargeting.getBirthDate();
		if (alvelinBirthday != null){
			String alvelinAge = String.valueOf(AlveLinTargeting.getAge());
			AdManager.setUserAge(alvelinAge);
		}
		
		try 
		{					
			AdManager.setApplicationId(activity, AppID);					
			// Invalid IDs show up here as IllegalArgumentException, and the layout moves on to the
			// next network instead of showing nothing.
			adView = new AdView(activity, null, 0, AdSpaceID, 600, ration.testmodel);
		}
		catch (IllegalArgumentException e) 
		{
			// You can handle the case where the parameters are illegal.
			alveLinLayout.rollover();
			return;
		}
		
		adView.setListener(this);
		alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void onAdEvent(AdView view, int error) 
	{
	}

	@Override
	public void onAdStatus(int error) 
	{
		Log.d("AdsMOGO SDK", "SmartMAD on Ad Status");
		// The listener is cleared first so each request's status is handled at most once.
		adView.setListener(null);
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		if (!activity.isFinishing()) {
			// 200 means the ad was received
			if(error != 200)
			  {
				Log.d("AdsMOGO SDK", "Smart failure");
			  	adView = null;
			  	alveLinLayout.rollover();
			}
			else
			{
				Log.d("AdsMOGO SDK", "Smart success");
				// Both ad types show the view, but only type 1 schedules the next rotation.
				if (alveLinLayout.getAdType() == 1) 
				{
					alveLinLayout.alveLinManager.resetRollover();
					alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView,26));
					alveLinLayout.rotateThreadedDelayed();
				}
				else if(alveLinLayout.getAdType() == 6)
				{
					alveLinLayout.alveLinManager.resetRollover();
					alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView,26));
				}
			}
		}
	}

	@Override
	public void finish() 
	{
		adView = null;
		Log.d("AdsMOGO SDK", "SmartMAD Finished");
	}

}
