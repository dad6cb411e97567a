/*
 * Shows an IZP ad inside an AlveLinLayout and reports the result back to the layout. handle() gets
 * the layout and activity from their references, builds an IZPView 50 dp tall, makes this adapter
 * its delegate and starts the ad exchange. The view then calls errorReport or didReceiveFreshAd.
 * Those callbacks and finish() read the activity and adView fields that handle() sets, so handle()
 * has to run first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.izp.views.IZPDelegate;
import com.izp.views.IZPView;

public class IZPAdAdapter extends AlveLinAdapter implements IZPDelegate {

	private Activity activity;
	private AlveLinLayout alveLinLayout;
	private IZPView adView;

	public IZPAdAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float scale = dm.density;
		// Converts 50 dp to pixels with the screen density. For example, a density of 1.5 gives 75
		// px.
		int height = (int) (50 * scale);

		try {
			adView = new IZPView(activity);
			adView.isDev = ration.testmodel;
			adView.productID = ration.key;
			// layout ad type 1 is the banner, 6 the full screen ad
			if (alveLinLayout.getAdType() == 1)
				adView.adType = "1";
			else if (alveLinLayout.getAdType() == 6)
				adView.adType = "2";
			// Any other layout ad type leaves adType as the view's default. The delegate is set
			// before startAdExchange() so the callbacks are in place when the request starts.
			adView.delegate = this;
			ViewGroup.LayoutParams adLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, height);
			alveLinLayout.addView(adView, adLayoutParams);
			adView.startAdExchange();

		} catch (Exception e) {
			// If building, adding or starting the view throws, rollover() is called instead of
			// letting the exception escape.
			alveLinLayout.rollover();
		}
	}

	@Override
	public void didStopFullScreenAd(IZPView view) {
		System.out.println("用户停止贴片广告,在显示全屏贴片广告的时候，当用户点击了跳过按钮时候，调用此方法。此时广告请求已经停止");

	}

	@Override
	public void errorReport(IZPView adView, int code, String errorMsg) {

		Log.d("AdsMOGO SDK", "IZP failed");
		Log.d("AdsMOGO SDK", "code:" + code);
		Log.d("AdsMOGO SDK", "errorMsg:" + errorMsg);
		System.out.println("IZP failed");
		System.out.println("code:" + code);
		System.out.println("errorMsg:" + errorMsg);
		// Clears the delegate first. rollover() then runs only while the activity is not finishing
		// and the layout reference still holds a layout.
		adView.delegate = null;

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public boolean shouldRequestFreshAd(IZPView view) {
		System.out.println("是否请求一条广告,默认是请求一条广告，如果返回是fasle 则不请求广告，SDK会定时调用该函数");
		// Returning true lets every periodic check request a fresh ad. shouldShowFreshAd below
		// does the same for showing it.
		return true;
	}

	@Override
	public boolean shouldShowFreshAd(IZPView view) {
		System.out.println("是否显示请求到的广告,默认是显示，如果返回是fasle 则不显示，SDK会定时调用该函数");
		return true;
	}

	@Override
	public void willLeaveApplication(IZPView view) {
		System.out.println("用户点击广告后将切换到浏览器");
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "IZP finished");

		// Uses the adView that handle() created to stop the view's ad exchange.
		adView.stopAdExchange();

	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}

	@Override
	public void didShowFreshAd(IZPView view) {
		System.out.println("广告成功显示");
	}

	@Override
	public void didReceiveFreshAd(IZPView view, int count) {
		System.out.println("成功请求到一则广告,count代表请求到第几条广告，从1开始，累加计数" + count);
		Log.d("AdsMOGO SDK", "IZP success");
		// On success this clears the delegate and resets rollover. It then posts the view to the
		// layout's handler with the fixed value 40 and schedules the next rotation.
		adView.delegate = null;

		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
					adView,40));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

}
