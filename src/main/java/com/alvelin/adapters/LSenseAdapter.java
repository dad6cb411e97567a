/*
 * Places an LSense banner or full-screen ad into an AlveLinLayout, chosen by the layout's ad type,
 * and reports the banner's result. handle() reads colours from the layout's Extra. It then either
 * builds an AdView with a numeric key and registers for AdListenerEx callbacks, or adds a
 * full-parent AdViewFull and calls GetFullAd(). OnAcceptAd and OnConnectFailed both use the adView
 * field, which only the banner branch sets.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.l.adlib_android.AdListenerEx;
import com.l.adlib_android.AdView;
import com.l.adlib_android.AdViewFull;

public class LSenseAdapter extends AlveLinAdapter implements AdListenerEx {
	private Activity activity;
	private AdView adView;
	private AdViewFull adViewFull ; 

	public LSenseAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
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
		// Each colour is packed from the Extra's separate RGB parts. For example, 255, 0, 0 gives
		// opaque red.
		int bg = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
		int fg = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);

		try {
			// layout ad type 1 is the banner, 6 the full screen ad
			if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {
				// ration.key must parse as an int. A non-numeric key throws NumberFormatException,
				// which the catch below turns into rollover().
				adView = new AdView(activity, Integer.parseInt(ration.key),
						Color.rgb(65,65,65), bg, fg, 255, 5, true);
				adView.setOnAdListenerEx(this);
				alveLinLayout.addView(adView);
			}else if (alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD){
				adViewFull = new AdViewFull(activity) ; 
				alveLinLayout.addView(adViewFull, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)) ; 
				// The full-screen branch registers no listener on AdViewFull. Ad types other than
				// these two add nothing.
				adViewFull.GetFullAd() ; 
			}

		} catch (Exception e) {
			alveLinLayout.rollover();
		}
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "LSense Finished");
	}

	@Override
	public void OnAcceptAd(int adId) {
		Log.d("AdsMOGO SDK", "LSense success");
		adView.setOnAdListenerEx(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			// Resets rollover, posts the banner for display with the fixed value 34, then
			// schedules the next rotation.
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView, 34));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void OnConnectFailed(String message) {
		Log.d("AdsMOGO SDK", "LSense failure");
		// The failure message is not logged. The listener is detached, and rollover() runs if the
		// activity is still active and the layout is still referenced.
		adView.setOnAdListenerEx(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}
	
	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
