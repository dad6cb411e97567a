/*
 * Creates a Wooboo ad view for the layout's activity, using ration.key and colours taken from the
 * layout's Extra, then adds it to the layout and waits for its callbacks. A received ad is posted
 * to the layout's handler for display and the rotation is rescheduled. A failed one calls
 * rollover(). handle() sets the activity and adView fields that the callbacks use, so it must run
 * before either of them.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.wooboo.adlib_android.AdListener;
import com.wooboo.adlib_android.WoobooAdView;

public class WoobooAdapter extends AlveLinAdapter implements AdListener {
	private WoobooAdView adView;
    private Activity activity;

	public WoobooAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if(alveLinLayout == null) {
            return;
        }
        activity = alveLinLayout.activityReference.get();
        if (activity == null) {
            return;
        }

        Extra extra = alveLinLayout.extra;
        int bgColor = Color.rgb(extra.bgRed,extra.bgGreen,extra.bgBlue);
        int fgColor = Color.rgb(extra.fgRed,extra.fgGreen,extra.fgBlue);
		try {
			// If the constructor throws IllegalArgumentException, rollover() is called and adView
			// stays unassigned, so nothing is added to the layout.
			adView = new WoobooAdView(activity, ration.key, bgColor, fgColor,
					AlveLinTargeting.getTestMode(), 600);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
		adView.setAdListener(this);
		// The view is added with the layout's default layout params, not the explicit WRAP_CONTENT
		// params the other adapters pass.
		alveLinLayout.addView(adView);
	}

	@Override
	public void onFailedToReceiveAd(Object view) {
		Log.d(AlveLinUtil.ALVELIN, "WooBoo failure");
        // The listener is removed before anything else, so the adapter is no longer registered on
        // this view.
        adView.setAdListener(null);
        // Rollover is skipped once the activity is finishing.
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	        if(alveLinLayout == null) {
	            return;
	        }
            alveLinLayout.rollover();
        }
	}

	@Override
	public void onReceiveAd(Object view) {
		Log.d(AlveLinUtil.ALVELIN, "WooBoo success");
        adView.setAdListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	        if(alveLinLayout == null) {
	            return;
	        }
            // Success resets the rollover state, posts the view for display and schedules the next
            // rotation, in that order.
            alveLinLayout.alveLinManager.resetRollover();
            alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,adView,23));
            alveLinLayout.rotateThreadedDelayed();
        }
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "Wooboo Finished");
	}
	
}
