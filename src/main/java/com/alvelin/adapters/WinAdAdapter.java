/*
 * Connects another banner ad SDK to the layout's ad rotation. handle() builds and configures the
 * ad view, registers itself as the listener, starts a request and attaches the view. The receive
 * callback then shows the ad and schedules the next rotation, while the failure callback rolls
 * over to the next network.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.winad.android.ads.ADListener;
import com.winad.android.ads.AdView;

public class WinAdAdapter extends AlveLinAdapter implements ADListener
{
	private AdView adView;
	private Activity activity;
	public WinAdAdapter(AlveLinLayout alveLinLayout, Ration ration) 
	{
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() 
	{
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) 
		{
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) 
		{
			return;
		}
		
		// The colors come from whatever a newly built Extra holds, not from the ration.
		Extra extra = new Extra();		
		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);		
		int fgColor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);
				
		// Any exception while building or configuring the view triggers a rollover, and the view
		// is then never attached or listened to.
		try 
		{
			adView = new AdView(activity,255,bgColor,fgColor,600, true);
			adView.setBackgroundColor(bgColor);
            adView.setTextColor(fgColor);
			adView.setPublishId(ration.key);		
			adView.setRequestInterval(600);
		}
		catch (Exception e) 
		{
			// You can handle the case where the parameters are illegal.
			alveLinLayout.rollover();
			return;
		}
		adView.setListener(this);
		adView.requestFreshAd();
		adView.setTestMode(ration.testmodel);
		alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void onFailedToReceiveAd(AdView adView) 
	{
		Log.d("AdsMOGO SDK", "WinAd failed");
		// Each callback clears the listener first, so only the first result of a request is acted
		// on.
		adView.setListener(null);
		// The activity is the one cached by handle(); once it is finishing, the result is ignored.
		if (!activity.isFinishing()) 
		{
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) 
			{
				return;
			}
			alveLinLayout.rollover();
		}
	}

	public void onReceiveAd(AdView adView) 
	{
		Log.d("AdsMOGO SDK", "WinAd success");
		adView.setListener(null);
		if (!activity.isFinishing()) 
		{
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) 
			{
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView,37));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void finish() 
	{
		// Unlike SmartMAD-style teardown, this finish keeps the view reference and only logs.
		Log.d("AdsMOGO SDK", "WinAd finished");
	}
}
