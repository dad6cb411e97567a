/*
 * Requests a Casee ad for an AlveLinLayout and reports the result. handle computes the background
 * and text colours from the layout's Extra, replaces ration.key with a fixed key when test mode is
 * on, builds a CaseeAdView and registers this adapter as its listener. handle does not add the
 * view to the layout; the view reaches the layout only through the ViewAdRunnable posted in
 * onReceiveAd, which also resets the rollover and schedules the next rotation. onFailedToReceiveAd
 * calls rollover, and the refresh callbacks only log.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.casee.adsdk.CaseeAdView;

public class CaseeAdapter extends AlveLinAdapter implements CaseeAdView.AdListener {
    private Activity activity;
    private CaseeAdView adView;

    public CaseeAdapter(AlveLinLayout alveLinLayout, Ration ration) {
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

        // For example, a bg of 255, 255, 255 gives opaque white, 0xFFFFFFFF.
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        // The text colour is built the same way; an fg of 0, 0, 0 gives opaque black, 0xFF000000.
        int textColor = Color.rgb(extra.fgRed, extra.fgGreen,
                extra.fgBlue);

        try {
            // This writes to the Ration object itself, so the fixed key stays on it after handle
            // returns.
            if (AlveLinTargeting.getTestMode()) {
                ration.key = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
            }
            adView = new CaseeAdView(activity, null, 0, ration.key,
                    AlveLinTargeting.getTestMode(), 800000, bgColor, textColor, false);
            adView.setListener(this);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException leads to rollover; other exceptions propagate.
            alveLinLayout.rollover();
        }
    }

    @Override
    public void finish() {
        Log.d("AlveLin SDK", "Casee Finished");

    }

    @Override
    public void onFailedToReceiveAd(CaseeAdView arg0) {
        Log.d("AlveLin SDK", "Casee Failed To Receive Ad");
        // The listener is cleared before the finishing check, so it is detached even while the
        // activity is closing.
        arg0.setListener(null);

        if (!activity.isFinishing()) {
            arg0.setListener(null);
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.rollover();
        }
    }

    @Override
    public void onFailedToReceiveRefreshAd(CaseeAdView AdView) {
        // Only logs; a failed refresh is not passed on to the layout.
        Log.d("AlveLin SDK", "Casee Failed To Receive Refresh Ad");

    }

    @Override
    public void onReceiveAd(CaseeAdView arg0) {
        Log.d("AlveLin SDK", "Casee success");
        arg0.setListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            // The view from the callback is posted with the value 25, then the next rotation is
            // scheduled.
            alveLinLayout.alveLinManager.resetRollover();
            // Now tell the AlveLinLayout that we're free to show the ad
            alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, arg0,
                    25));
            alveLinLayout.rotateThreadedDelayed();
        }
    }

    @Override
    public void onReceiveRefreshAd(CaseeAdView arg0) {
        // Only logs; a refreshed ad is not posted again or counted.
        Log.d("AlveLin SDK", "Casee Receive Refresh Ad");

    }
}
