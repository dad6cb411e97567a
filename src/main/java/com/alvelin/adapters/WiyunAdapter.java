/*
 * Builds a WiYun AdView for the layout's activity, colours it from the layout's Extra values and
 * requests an ad. The SDK's load callbacks then either post the view to the layout for display and
 * schedule the next rotation, or call rollover(). handle() assigns the activity and adView fields
 * that both callbacks read, so it has to run before either of them fires. Each callback
 * unregisters the adapter as listener before it acts.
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
import com.alvelin.util.AlveLinUtil;
import com.wiyun.ad.AdView;

/**
 * Shows a WiYun AdView inside the AlveLinLayout and answers its load callbacks by showing the view
 * or rolling over.
 */
public class WiyunAdapter extends AlveLinAdapter implements AdView.AdListener {

    private Activity activity;
    private AdView adView;

    public WiyunAdapter(AlveLinLayout alveLinLayout, Ration ration) {
        super(alveLinLayout, ration);
    }

    @Override
	public void handle() {
		// The reference can yield null, and then handle() returns without creating or requesting
		// anything.
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if(alveLinLayout == null) {
            return;
        }
        activity = alveLinLayout.activityReference.get();
        if (activity == null) {
            return;
        }
        adView = new AdView(activity);
        // If setResId throws IllegalArgumentException for ration.key, the adapter calls rollover()
        // instead of adding the view or requesting an ad.
        try {
	        adView.setResId(ration.key);
		} catch (IllegalArgumentException e) {
			alveLinLayout.rollover();
			return;
		}
        adView.setListener(this);
        adView.setTestMode(AlveLinTargeting.getTestMode());
        adView.setTestAdType(2);
        Extra extra = alveLinLayout.extra;
        // Color.rgb packs the three 0–255 channels into one opaque ARGB int; for example (255, 0,
        // 0) gives 0xFFFF0000.
        int bgColor = Color.rgb(extra.bgRed,extra.bgGreen,extra.bgBlue);
        int fgColor = Color.rgb(extra.fgRed,extra.fgGreen,extra.fgBlue);
        adView.setBackgroundColor(bgColor);
        adView.setTextColor(fgColor);
        alveLinLayout.addView(adView,
                new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The request comes last, after the listener is set and the view is in the layout, so a
        // callback finds activity and adView already assigned.
        adView.requestAd();
	}

    @Override
    public void onAdClicked() {
	}

    @Override
    public void onAdLoadFailed() {
    	Log.d(AlveLinUtil.ALVELIN, "WiYun failure");
        adView.setListener(null);
        // Once the activity is finishing, a failure is only logged and no rollover happens.
        if (!activity.isFinishing()) {
	        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	        if(alveLinLayout == null) {
	            return;
	        }
            alveLinLayout.rollover();
        }

    }

    @Override
    public void onAdLoaded() {
    	Log.d(AlveLinUtil.ALVELIN, "Wiyun success");
        adView.setListener(null);
        if (!activity.isFinishing()) {
	        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	        if(alveLinLayout == null) {
	            return;
	        }
	        // On success the rollover state is reset, the view is posted to the layout's handler
	        // for display, and another rotation is scheduled.
	        alveLinLayout.alveLinManager.resetRollover();
	        alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 22));
	        alveLinLayout.rotateThreadedDelayed();
        }
    }

    @Override
    public void onExitButtonClicked() {
    	Log.d(AlveLinUtil.ALVELIN, "WiYun onExitButtonClicked");
    }

    @Override
    public void finish() {
    	Log.d(AlveLinUtil.ALVELIN, "Wiyun Finished");
    }

}
