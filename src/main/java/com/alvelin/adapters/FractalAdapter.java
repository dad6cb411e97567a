/*
 * Shows a Fractal ADView inside the AlveLin layout and reacts to its callbacks. handle() sets the
 * publish id from the ration key, builds and configures the view, registers this object for status
 * and full-screen-close events, asks for one ad and adds the view to the layout. onReceiveAd then
 * displays the view and schedules rotation, while onFail rolls over to the next network. Both
 * callbacks read the activity stored by handle(), so handle() must run first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.fractalist.android.ads.ADView;
import com.fractalist.android.ads.AdStatusListener;
import com.fractalist.android.ads.FullScreenAdCloseListener;

/**
 * Adapter that shows a Fractal ADView in the AlveLin layout. A received ad resets rollover and
 * schedules rotation, and a failure rolls over to the next network.
 */
public class FractalAdapter extends AlveLinAdapter implements AdStatusListener,FullScreenAdCloseListener {
	/**
	 * Set by handle() from the layout's weak activity reference; the callbacks test isFinishing()
	 * on it.
	 */
	private Activity activity;

	private ADView adView;
	public FractalAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		// The layout is held weakly; if it was collected the adapter stops without rolling over.
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		// Logs the state codes reported by the ADView
		Handler hand = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		      switch (msg.what) {
		        case 1:
		           Log.v("Started","Started");
		          break;
		        case 0:
		           Log.v("Stoped","Stoped");
		          break;
		        case 10:
		           Log.v("Stoped","加载广告完成，并设置显示窗口成功");
		          break;
		        case 11:
		           Log.v("Stoped","获取广告信息失败");
		           break;
		        case 12:
		           Log.v("Stoped","获取广告信息失败");
		           break;
		        case 13:
		           Log.v("Stoped","获取广告显示图片（视频）数据失败");
		           break;
		        case 14:
		           Log.v("Stoped","获取广告时，发生网络连接错误");
		           break;
		      }
		    }
		};
		Extra extra = alveLinLayout.extra;
		// Built from the layout's extra RGB parts, e.g. 255, 255, 255 gives white.
		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
		try {
			// The publish id is set on the ADView class before the view exists. Any exception
			// during setup or the ad request rolls over, and the view is then never added.
			ADView.setPublishId(ration.key);
			adView = new ADView(activity);
			adView.setStateHander(hand);
			adView.setFreshInterval(10000);		 
			adView.setShowCloseButton(true);
			adView.setFadeImage(true);	
			adView.setBackgroundColor(bgColor);
			adView.setAdStatusListener(this);	
			adView.setFullScreenAdCloseListener(this);
			adView.getAdOnce();
		} catch (Exception e) {
			alveLinLayout.rollover();
			return;
		}
		alveLinLayout.addView(adView);
	}
	
	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "Fractal finish");
	}

	@Override
	public void fullScreenAdClose(boolean closed) {
		Log.d(AlveLinUtil.ALVELIN, "Fractal fullScreenAdClose");
	}

	@Override
	public void onClick() {
		Log.d(AlveLinUtil.ALVELIN, "Fractal onClick");
	}

	@Override
	public void onFail() {
		Log.d(AlveLinUtil.ALVELIN, "Fractal failure");
		// No rollover once the activity is finishing, so a closing screen starts no new request.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceiveAd() {
		Log.d(AlveLinUtil.ALVELIN, "Fractal success");
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// Order: reset rollover for this success, post the view to the layout's handler for
			// display, then schedule the next rotation.
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 50));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onRefreshAd() {
		Log.d(AlveLinUtil.ALVELIN, "Fractal onRefreshAd");
	}
	
	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

}
