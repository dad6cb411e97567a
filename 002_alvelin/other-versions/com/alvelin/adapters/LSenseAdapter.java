/*
 * Shows an LSense ad in the AlveLin layout according to its ad type. Type 6 adds a full-screen
 * view that fills the layout and asks it for an ad. Type 7 does nothing. Any other type builds a
 * banner from the ration key and the layout's extra colors, adds it at its natural size, and waits
 * for OnAcceptAd or OnConnectFailed. Any exception during setup rolls the layout over. The
 * callbacks use the activity and banner that handle stores.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.l.adlib_android.AdListenerEx;
import com.l.adlib_android.AdView;
import com.l.adlib_android.AdViewFull;

public class LSenseAdapter extends AlveLinAdapter implements AdListenerEx{
	
	public LSenseAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}
		
	private AdView adView;
	private Activity activity;
	private AdViewFull adViewFull;
	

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
		// Color.rgb packs the layout's extra red, green and blue parts into an opaque colour int,
		// for example (255, 255, 255) gives white.
		int bgcolor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
		int fontcolor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);

		try {
			if(alveLinLayout.getAdType() == 6){
				//Full Screen
				adViewFull = new AdViewFull(activity);
				alveLinLayout.addView (adViewFull ,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				adViewFull.GetFullAd();
			}else if(alveLinLayout.getAdType() == 7){
			}else{
				//Banner
				final int color = Color.rgb(65,65,65);
				final int alpha = 255;
				final boolean animation = false;
				// The key must be a decimal integer; a key such as "abc" makes parseInt throw, and
				// the catch below then rolls over.
				adView = new AdView(activity, Integer.parseInt(ration.key), color, bgcolor, fontcolor, alpha, animation);
				adView.setOnAdListenerEx(this);
				alveLinLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} catch (Exception e) {
			alveLinLayout.rollover();
			return;
		}
	}
	
	public void OnAcceptAd(int type){
		Log.d("AdsMOGO SDK", "LSense success");
		// The listener is cleared so the banner's later events no longer reach this adapter.
		adView.setOnAdListenerEx(null);
		// Once the activity is finishing, nothing is shown and no rotation is scheduled.
		if (activity.isFinishing()) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// Success clears the rollover state, posts the banner for display on the layout's handler,
		// and schedules the next rotation.
		alveLinLayout.alveLinManager.resetRollover();

		alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 34));
		alveLinLayout.rotateThreadedDelayed();
	}
	
	public void OnConnectFailed(String error){
		Log.d("AdsMOGO SDK", "LSense failure");
		adView.setOnAdListenerEx(null);
		if (activity.isFinishing()) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// A failed connection hands the slot back to the layout to try its next choice.
		alveLinLayout.rollover();
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "LSense Finished");
	}

}
