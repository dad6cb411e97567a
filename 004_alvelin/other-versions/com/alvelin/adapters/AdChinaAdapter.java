/*
 * Connects an ad SDK to the AlveLinLayout layer. handle() writes targeting values, the screen
 * resolution and the ration's key into the SDK's static AdManager, then starts a full-screen or
 * banner ad, or only sets a video ad space, depending on the layout's ad type. The SDK reports
 * back through the AdListener callbacks on this instance, which handle() registers as the engine's
 * listener. Callbacks that end a request clear that listener, then either call rollover() or reset
 * the rollover and show the ad, but only while the activity is not finishing and the layout still
 * exists. handle() must run before any callback, because the callbacks read the activity field it
 * sets.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.adchina.android.ads.AdEngine;
import com.adchina.android.ads.AdListener;
import com.adchina.android.ads.AdManager;
import com.adchina.android.ads.views.AdView;
import com.adchina.android.ads.views.FullScreenAdView;
import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the activity from the last handle() call in a field, so the callbacks can check
 * isFinishing() and build views with it.
 */
public class AdChinaAdapter extends AlveLinAdapter implements AdListener {

	/**
	 * The engine is static, so shared by every instance. The banner view is this instance's own,
	 * built with the activity of its handle call.
	 */
	private static AdEngine engine;
	private AdView adView;
	private FullScreenAdView mFullScreenImageView;
	private Activity activity;
	private AlveLinLayout alveLinLayout;
	/**
	 * Lets onRefreshAd pass only the first refresh after a banner is built to the layout; handle()
	 * sets it true and onRefreshAd sets it false.
	 */
	private boolean flag = true;

	public AdChinaAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		// The layout and its activity are held through references whose get() can return null; if
		// either is gone, no ad is requested and rollover() is not called.
		alveLinLayout = alveLinLayoutReference.get();
		if (null == alveLinLayout) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (null == activity) {
			return;
		}
		String appForAdchina = "";
		AdManager.setDebugMode(false);
		AdManager.setLogMode(false);
		// One local string is reused for each targeting value, and a value goes to AdManager only
		// when it is non-empty, so empty values are never sent.
		appForAdchina = AlveLinTargeting.getAppName();
		if (!TextUtils.isEmpty(appForAdchina)) {
			AdManager.setAppName(appForAdchina);
		}
		appForAdchina = AlveLinTargeting.getKeywords();

		if (!TextUtils.isEmpty(appForAdchina)) {
			AdManager.setContentTargeting(appForAdchina);
		}
		appForAdchina = AlveLinTargeting.getBirthday();
		if (!TextUtils.isEmpty(appForAdchina)) {
			AdManager.setBirthday(appForAdchina);
		}
		appForAdchina = AlveLinTargeting.getPostalCode();
		if (!TextUtils.isEmpty(appForAdchina)) {
			AdManager.setPostalCode(appForAdchina);
		}
		TelephonyManager tm = (TelephonyManager) activity.getSystemService("phone");
		String phoneNumber = null;
		try {
			phoneNumber = tm.getLine1Number();
		} catch (SecurityException e) {
			// Without the phone-state permission no number is set.
		}
		if (!TextUtils.isEmpty(phoneNumber)) {
			AdManager.setTelephoneNumber(phoneNumber);
		}
		try {
			// The static engine is set again on every handle() call, so all instances use the
			// engine from the latest call.
			engine = AdEngine.initAdEngine(activity);
			AdEngine.getAdEngine().setAdListener(this);
			Display display = activity.getWindowManager().getDefaultDisplay();
			// Width comes before height, in pixels; for example, a 480 by 800 display gives
			// "480x800".
			String resolution = new StringBuilder().append(display.getWidth()).append("x").append(display.getHeight()).toString();// Screen Pixel
			AdManager.setResolution(resolution);
			// Only types 6, 1 and 7 are handled; any other type sets the resolution and returns
			// without requesting an ad or calling rollover().
			if (alveLinLayout.getAdType() == 6) {
				AdManager.setFullScreenAdspaceId(ration.key);
				// The full-screen view is built and handed to the engine here, but it is only
				// added to the layout in onReceiveFullScreenAd, which reads this field.
				mFullScreenImageView = new FullScreenAdView(activity);
				mFullScreenImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				engine.setFullScreenAdView(mFullScreenImageView);
				engine.startFullScreenAd();
			} else if (alveLinLayout.getAdType() == 1) {
				// 首次进入时创建Banner广告
				if (null == adView) {
					// adView survives between handle() calls, so a second banner call on the same
					// instance starts nothing; only onFailedToReceiveVideoAd clears it.
					AdManager.setAdspaceId(ration.key);
					adView = new AdView(activity);
					Extra extra = alveLinLayout.extra;
					// Color.rgb packs the three 0-255 components from the layout's Extra with full
					// alpha; for example, 255, 255, 255 gives opaque white.
					int color = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
					adView.setBackgroundColor(color);// set background

					engine.addBannerAdView(adView);
					engine.startBannerAd();
					flag = true;
				}
			} else if (alveLinLayout.getAdType() == 7) {
				AdManager.setVideoAdspaceId(ration.key);
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException thrown during setup leads to rollover(); any other
			// exception passes to the caller.
			alveLinLayout.rollover();
		}

	}

	@Override
	public boolean OnRecvSms(AdView view, String data) {
		return false;
	}

	@Override
	public void onFailedToPlayVideoAd() {
		Log.d("AdsMOGO SDK", "AdChina onFailedToPlayVideoAd");

	}

	@Override
	public void onFailedToReceiveAd(AdView view) {
		Log.d("AdsMOGO SDK", "AdChina onFailedToReceiveAd");
		// The listener is cleared before the isFinishing() check, so a failure while the activity
		// is finishing still unregisters the adapter but skips rollover().
		AdEngine.getAdEngine().setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.rollover();
			view.destroyDrawingCache();
			view = null;
		}
	}

	@Override
	public void onFailedToReceiveFullScreenAd(FullScreenAdView fullScreenAdView) {
		Log.d("AdsMOGO SDK", "AdChina onFailedToReceiveFullScreenAd");
		AdEngine.getAdEngine().setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.rollover();
			fullScreenAdView.destroyDrawingCache();
			fullScreenAdView = null;
		}
	}

	@Override
	public void onFailedToReceiveVideoAd() {
		Log.d("AdsMOGO SDK", "AdChina onFailedToReceiveVideoAd");
		AdEngine.getAdEngine().setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.rollover();
			// A video ad space (type 7) builds no banner view.
			if (adView != null) {
				adView.destroyDrawingCache();
				// Clears the banner view.
				adView = null;
			}
		}
	}

	@Override
	public void onFailedToRefreshAd(AdView view) {
	}

	@Override
	public void onPlayVideoAd() {
		Log.d("AdsMOGO SDK", "AdChina PlayVideoAd success");
	}

	@Override
	public void onReceiveAd(AdView view) {
		Log.d("AdsMOGO SDK", "AdChina BannerAd success");
		// The banner view is posted to the layout's handler instead of being added here, so the
		// ViewAdRunnable runs on the handler's thread; rotateThreadedDelayed() is called after the
		// post is queued.
		AdEngine.getAdEngine().setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, view, 21));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onReceiveFullScreenAd(FullScreenAdView fullScreenAdView) {
		Log.d("AdsMOGO SDK", "AdChina FullScreenAd success");
		AdEngine.getAdEngine().setAdListener(null);
		if (!activity.isFinishing()) {
			// Unlike the other callbacks, this one writes the layout field, which the close
			// button's touch listener reads later.
			alveLinLayout = alveLinLayoutReference.get();
			if (null == alveLinLayout) {
				return;
			}
			ImageButton mCloseButton = new ImageButton(activity);
			InputStream is = this.getClass().getResourceAsStream("/com/alvelin/assets/close_btn.png");
			// The stream is decoded into the drawable before it is closed; the null check guards
			// only the close.
			Drawable adFrameDrawable = new BitmapDrawable(is);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			mCloseButton.setImageDrawable(adFrameDrawable);

			// Colour 0 is fully transparent, so only the image shows.
			mCloseButton.setBackgroundColor(0);
			/**
			 * 添加关闭广告按钮监听
			 */
			mCloseButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch event, not only a completed click, removes every child of the
					// layout, the full-screen view included, and consumes the event.
					alveLinLayout.removeAllViews();
					return true;
				}
			});
			// The full-screen view is added before the button, so the button is the later child
			// and is drawn over it.
			alveLinLayout.addView(mFullScreenImageView);// 添加ADChina的全屏广告
			alveLinLayout.addView(mCloseButton);
			alveLinLayout.alveLinManager.resetRollover();
			// Unlike the banner path, this counts the impression directly and posts nothing to the
			// handler.
			alveLinLayout.countImpAd();
		}

	}

	@Override
	public void onRefreshAd(AdView view) {
		// The first refresh is treated like a received banner and goes to the layout the same way
		// as in onReceiveAd.
		if (flag) {
			// 只执行一次
			Log.d("AdsMOGO SDK", "AdChina onRefreshAd");
			flag = false;
			AdEngine.getAdEngine().setAdListener(null);
			if (!activity.isFinishing()) {
				AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
				if (null == alveLinLayout) {
					return;
				}
				alveLinLayout.alveLinManager.resetRollover();
				alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, view, 21));
				alveLinLayout.rotateThreadedDelayed();
			}
		}

	}

	/**
	 * Removes only the banner view; a full-screen view added by onReceiveFullScreenAd stays until
	 * its close button clears the layout.
	 */
	@Override
	public void finish() {
		// Removes this instance's banner view.
		alveLinLayout.removeView(adView);
		Log.d("AdsMOGO SDK", "AdChina Finished");

	}

}
