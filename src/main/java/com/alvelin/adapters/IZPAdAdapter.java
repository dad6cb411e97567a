/*
 * Places an IZPView in the AlveLin layout and acts on its delegate callbacks. handle() builds the
 * view with the ration's test flag and key, picks an ad type string from the layout's ad type,
 * adds the view at full width and banner height, then starts the ad exchange. didReceiveFreshAd
 * displays the view and schedules rotation, errorReport rolls over, and both clear the delegate
 * first. The other callbacks only print, and finish() stops the exchange on the view handle()
 * created.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;
import com.izp.views.IZPDelegate;
import com.izp.views.IZPView;

public class IZPAdAdapter extends AlveLinAdapter implements IZPDelegate {

	private Activity activity;
	private IZPView adView;
	/**
	 * Set by handle(); the callbacks fetch the weak reference again rather than using this field.
	 */
	private AlveLinLayout alveLinLayout;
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
		float density = dm.density;
		// This is a height: 50 dp in pixels, e.g. density 1.5 gives 75. It is
		// passed as the view's height at full parent width.
		int bannerHeight = (int) (50 * density);
		try {
			adView = new IZPView(activity);			
			adView.isDev = ration.testmodel;
			adView.productID = ration.key;
			
			// Banner maps to "1" and full screen to "2"; any other ad type leaves adType
			// untouched.
			if(alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD){
				
				adView.adType = "1";
				
			}else if(alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD){
				
				adView.adType = "2";
			}
			
			// The delegate is set and the view added before the exchange starts; an exception
			// anywhere in this block rolls over instead.
			adView.delegate = this;
			alveLinLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, bannerHeight));
			adView.startAdExchange();	
		} catch (Exception e) {
			alveLinLayout.rollover();
			return;
		}

	}

	public void didStopFullScreenAd(IZPView izpView){
		
		System.out.println("用户停止贴片广告,在显示全屏贴片广告的时候，当用户点击了跳过按钮时候，调用此方法。此时广告请求已经停止");
		
	}
	@Override
	public void errorReport(IZPView izpView, int code, String errorMsg) {
		Log.d(AlveLinUtil.ALVELIN, "IZP failed");		
		Log.d(AlveLinUtil.ALVELIN, "code:"+code);
		Log.d(AlveLinUtil.ALVELIN, "errorMsg:"+errorMsg);
		
		System.out.println("IZP failed");		
		System.out.println("code:"+code);
		System.out.println("errorMsg:"+errorMsg);
		
		// The delegate is cleared before rolling over, detaching this adapter from the view.
		izpView.delegate = null;
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	
	
	@Override
	public boolean shouldRequestFreshAd(IZPView izpView) {
		
		System.out.println("是否请求一条广告,默认是请求一条广告，如果返回是fasle 则不请求广告，SDK会定时调用该函数");
		
		// Returns true on every call, so requesting is never vetoed.
		return true;
	}

	@Override
	public boolean shouldShowFreshAd(IZPView izpView) {
		
		System.out.println("是否显示请求到的广告,默认是显示，如果返回是fasle 则不显示，SDK会定时调用该函数");
		
		// Likewise true on every call, so showing is never vetoed.
		return true;
		
	}

	@Override
	public void willLeaveApplication(IZPView izpView) {
		
		System.out.println("用户点击广告后将切换到浏览器");
		
	}

	@Override
	public void finish() {
			Log.d(AlveLinUtil.ALVELIN, "IZP finished");
			// Needs the adView created by handle().
			adView.stopAdExchange();
	}

	@Override
	public void didShowFreshAd(IZPView izpView) {
		
		System.out.println("广告成功显示");
	}

	@Override
	public void didReceiveFreshAd(IZPView izpView, int count) {
		
		System.out.println("成功请求到一则广告,count代表请求到第几条广告，从1开始，累加计数"+count);
		
		
		Log.d(AlveLinUtil.ALVELIN, "IZP success");
		// count is only printed. The delegate is cleared, then rollover is reset, the view posted
		// for display and the next rotation scheduled, in that order.
		adView.delegate = null;
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 40));
			alveLinLayout.rotateThreadedDelayed();
		}
		
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// Adds one to the layout's click count.
		alveLinLayout.countClick();
	}

	

}
