/*
 * Connects a third ad SDK's banner to the AlveLinLayout layer. handle() sets the ration's key as
 * the SDK's id, and for ad type 1 it adds a full-width banner to the layout and registers this
 * adapter as its listener. The success and failure callbacks clear that listener. Then, if the
 * activity is still running and the layout still exists, they either reset the rollover and post
 * the banner to the layout's handler or call rollover(). Type 6 and other types set the id and
 * request nothing.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import cn.appmedia.ad.AdManager;
import cn.appmedia.ad.AdViewListener;
import cn.appmedia.ad.BannerAdView;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;

import org.json.JSONException;

public class AppMediaAdapter extends AlveLinAdapter implements AdViewListener {

	private Activity activity;
	private BannerAdView bannerAdView;

	public AppMediaAdapter(AlveLinLayout alveLinLayout, Ration ration) throws JSONException {
		super(alveLinLayout, ration);
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "AppMedia finished");
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (null == alveLinLayout) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (null == activity) {
			return;
		}
		try {
			// setAid runs before the type check, so the id is set for every ad type.
			AdManager.setAid(ration.key);
			if (alveLinLayout.getAdType() == 1) {
				bannerAdView = new BannerAdView(activity);
				// The banner fills the layout's width and wraps its own height.
				final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				alveLinLayout.addView(bannerAdView, params);
				bannerAdView.setAdListener(this);
			} else if (alveLinLayout.getAdType() == 6) {
				// 全屏广告不处理
			}
		} catch (Exception e) {
			// Any exception, including one from setAid, leads to rollover().
			alveLinLayout.rollover();
			return;
		}
	}

	@Override
	public void onReceiveAdFailure(BannerAdView view) {
		Log.d("AdsMOGO SDK", "AppMedia failed");
		bannerAdView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceiveAdSuccess(BannerAdView view) {
		Log.d("AdsMOGO SDK", "AppMedia success");
		bannerAdView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			// Posts the banner field, not the callback's view argument.
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, bannerAdView, 36));
			alveLinLayout.rotateThreadedDelayed();
		}
	}
}
