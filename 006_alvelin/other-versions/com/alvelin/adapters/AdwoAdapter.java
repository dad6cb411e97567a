/*
 * Shows an Adwo banner in an AlveLinLayout and reports the result. handle acts only when the
 * layout's ad type is PHONE_BANNER_AD: it builds the AdwoAdView with the ration key, a background
 * colour and the test-mode setting, makes this adapter its listener and adds the view to the
 * layout. onReceiveAd resets the rollover, posts the reporting view for display and schedules the
 * next rotation. onFailedToReceiveAd calls rollover instead. Each callback first clears the view's
 * listener.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.adwo.adsdk.AdListener;
import com.adwo.adsdk.AdwoAdView;

public class AdwoAdapter extends AlveLinAdapter implements AdListener {
    private Activity activity;
    private AlveLinLayout alveLinLayout;
    private AdwoAdView adView;

    public AdwoAdapter(AlveLinLayout alveLinLayout, Ration ration) {
        super(alveLinLayout, ration);
    }

    @Override
    public void handle() {
        // Kept in a field, but the callbacks fetch the layout from the reference again.
        alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null) {
            return;
        }
        activity = alveLinLayout.activityReference.get();
        if (activity == null) {
            return;
        }
        try {
            if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {
                // Colours come from a freshly constructed Extra, not from alveLinLayout.extra as in
                // the other adapters.
                Extra extra = new Extra();
                int bgColor = Color.rgb(extra.bgRed,
                        extra.bgGreen, extra.bgBlue);
                // The view is built with the application context; the activity is kept only for
                // the isFinishing checks.
                adView = new AdwoAdView(activity.getApplicationContext(),
                        ration.key,
                        0x400080, bgColor, AlveLinTargeting.getTestMode(), 600);
                adView.setListener(this);
                alveLinLayout.addView(adView);
            }
        } catch (Exception e) {
            // Any exception, not only IllegalArgumentException, leads to rollover here.
            alveLinLayout.rollover();
        }
    }

    @Override
    public void finish() {
        Log.d("AlveLin SDK", "Adwo Finished");

    }

    @Override
    public void onFailedToReceiveAd(AdwoAdView arg0) {
        Log.d("AlveLin SDK", "AdWo failure");
        // Clears the listener on the adView field that handle created.
        adView.setListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.rollover();
        }
    }

    /**
     * Refresh failures are not passed on to the layout.
     */
    @Override
    public void onFailedToReceiveRefreshedAd(AdwoAdView arg0) {

    }

    @Override
    public void onReceiveAd(AdwoAdView arg0) {
        Log.d("AlveLin SDK", "AdWo success");
        // The listener is removed from the view that reported, before the finishing check.
        arg0.setListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.alveLinManager.resetRollover();
            // Now tell the AlveLinLayout that we're free to show the ad
            arg0.finalize();
            // The view from the callback is posted with the value 33, and then the next rotation
            // is scheduled.
            alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, arg0,
                    33));
            alveLinLayout.rotateThreadedDelayed();
        }
    }
}
