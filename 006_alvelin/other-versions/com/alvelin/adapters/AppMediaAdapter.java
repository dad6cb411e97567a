/*
 * Requests an AppMedia banner for an AlveLinLayout and reports the result. handle sets the ration
 * key as the AdManager aid for every ad type. Only for PHONE_BANNER_AD does it create a
 * BannerAdView with a cycle time, add it at full width to the layout and register this adapter as
 * its listener. APad_BIG_BANNER_AD and other types do nothing further. On success the rollover is
 * reset, the bannerAdView field is posted for display and the next rotation is scheduled; on
 * failure rollover is called.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import cn.appmedia.ad.AdManager;
import cn.appmedia.ad.AdViewListener;
import cn.appmedia.ad.BannerAdView;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;

import org.json.JSONException;

public class AppMediaAdapter extends AlveLinAdapter implements AdViewListener {

    private Activity activity;

    private BannerAdView bannerAdView;

    /**
     * Declares JSONException, so callers must handle it, even though the body only calls the base
     * constructor.
     */
    public AppMediaAdapter(final AlveLinLayout alveLinLayout, final Ration ration) throws JSONException {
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
        // A new Extra is used rather than alveLinLayout.extra, so cycleTime is whatever the Extra
        // constructor sets.
        Extra extra = new Extra();
        try {
            // This runs before the type check, so the aid is set whatever the ad type.
            AdManager.setAid(ration.key);
            if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {
                bannerAdView = new BannerAdView(activity, extra.cycleTime);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The view is added to the layout first and only then given this adapter as its
                // listener.
                alveLinLayout.addView(bannerAdView, layoutParams);
                bannerAdView.setAdListener(this);
            } else if (alveLinLayout.getAdType() == AlveLinTargeting.APad_BIG_BANNER_AD) {

            }
        } catch (Exception e) {
            // Any exception from setup leads to rollover.
            alveLinLayout.rollover();
        }
    }

    @Override
    public void finish() {
        Log.d("AlveLin SDK", "AppMedia finished");
    }

    @Override
    public void onReceiveAdFailure(BannerAdView arg0) {
        Log.d("AlveLin SDK", "AppMedia failed");
        // The listener is cleared before the finishing check, so it is detached even while the
        // activity is closing.
        bannerAdView.setAdListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.rollover();
        }
    }

    @Override
    public void onReceiveAdSuccess(BannerAdView arg0) {
        Log.d("AlveLin SDK", "AppMedia success");
        bannerAdView.setAdListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            // The bannerAdView field is posted with the value 36, then the next rotation is
            // scheduled.
            alveLinLayout.alveLinManager.resetRollover();
            // Now tell the AlveLinLayout that we're free to show the ad
            alveLinLayout.handler
                    .post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, bannerAdView, 36));
            alveLinLayout.rotateThreadedDelayed();
        }
    }
}
