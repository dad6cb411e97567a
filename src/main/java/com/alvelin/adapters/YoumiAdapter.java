/*
 * Reads an AppID and AppSecret from a JSON key, initialises the Youmi AdManager with them, a
 * clamped cycle time, the test mode and the app's version code, then adds a Youmi AdView coloured
 * from the layout's Extra. Construction fails with JSONException unless ration.key parses as a
 * JSON object holding both strings. The SDK callbacks either post the reported view to the layout
 * for display or call rollover() on a connection failure.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import net.youmi.android.AdListener;
import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class YoumiAdapter extends AlveLinAdapter implements AdListener {

    private Activity activity;
    private AdView adView;
    private String AppID = null;
    private String AppSecret = null;

    public YoumiAdapter (AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
        super(alveLinLayout, ration);
        // ration.key must be a JSON object string such as {"AppID":"a","AppSecret":"b"}; getString
        // throws JSONException when either field is missing.
        JSONObject jo = new JSONObject(this.ration.key);
        AppID = jo.getString("AppID");
        AppSecret = jo.getString("AppSecret");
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
        int cycleTime = extra.cycleTime;
        // Clamps the cycle time to 30..200: 10 becomes 30, 500 becomes 200, and 60 is left as is.
        if (cycleTime < 30) {
            cycleTime = 30;
        } else if (cycleTime > 200) {
            cycleTime = 200;
        }

        // Starts at 1 and keeps that value if the package lookup fails; the int versionCode is
        // widened to double for init.
        double versionCode = 1;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version code
        }


        // An IllegalArgumentException from init makes the adapter call rollover() and return
        // before any view is created.
        try {
            AdManager.init(AppID, AppSecret, cycleTime, AlveLinTargeting.getTestMode(), versionCode);
        } catch (IllegalArgumentException e) {
            alveLinLayout.rollover();
            return;
        }

        int bgColor = Color.rgb(extra.bgRed,extra.bgGreen,extra.bgBlue);
        int fgColor = Color.rgb(extra.fgRed,extra.fgGreen,extra.fgBlue);

        adView = new AdView(activity, bgColor, fgColor, 255);
        adView.setAdListener(this);
        alveLinLayout.addView(adView,
                new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
	public void finish() {
    	Log.d(AlveLinUtil.ALVELIN, "Youmi Finished");
	}

	@Override
	public void onConnectFailed(AdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "youMi failure");
        // The adView parameter shadows the field, so the listener is removed from the view the SDK
        // reported.
        adView.setAdListener(null);
        // A finishing activity gets no rollover; the failure is only logged.
        if (!activity.isFinishing()) {
	        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	        if(alveLinLayout == null) {
	            return;
	        }
            alveLinLayout.rollover();
        }
	}

	@Override
	public void onReceiveAd(AdView adView) {
    	Log.d(AlveLinUtil.ALVELIN, "youMi success");
        adView.setAdListener(null);
        if (!activity.isFinishing()) {
	        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	        if(alveLinLayout == null) {
	            return;
	        }
	        // Success resets the rollover state, posts the reported view for display, then
	        // schedules the next rotation.
	        alveLinLayout.alveLinManager.resetRollover();
	        alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 24));
	        alveLinLayout.rotateThreadedDelayed();
        }
	}

}
