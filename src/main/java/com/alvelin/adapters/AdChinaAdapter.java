/*
 * Serves one ad slot from the imported ad SDK inside an AlveLinLayout, as a full-screen, video or
 * banner ad depending on the layout's ad type. handle() reads the layout and activity from their
 * references and pushes targeting values into the SDK's static AdManager. It then starts the
 * matching ad, and the SDK reports back through the listener methods below. Success callbacks call
 * resetRollover, post the view for display and schedule the next rotation. Failure callbacks
 * unregister the listener and call rollover() so the layout moves on. The activity field is set in
 * handle() and read by every callback, so the callbacks depend on handle() having run first.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;

import com.adchina.android.ads.AdEngine;
import com.adchina.android.ads.AdListener;
import com.adchina.android.ads.AdManager;
import com.adchina.android.ads.views.AdView;
import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinTargeting;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 媲美SDK Adapter
 *
 */
public class AdChinaAdapter extends AlveLinAdapter implements AdListener {
	
	/**
	 * Captured by handle() and dereferenced unguarded by the callbacks, which call isFinishing()
	 * on it.
	 */
	private Activity activity;
	/**
	 * Re-armed by each banner handle() and cleared by the first onRefreshAd, so only one refresh
	 * per banner start posts the view.
	 */
	private boolean flag = true;
    /**
     * This instance's own banner view, built with the activity of its handle call. A later handle()
     * on this instance restarts it instead of creating a new one, until it is nulled.
     */
    private AdView adView;
	
	public AdChinaAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		
		// If either reference has been cleared, handle() returns without starting an ad and
		// without calling rollover().
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		} 
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		} 
		// 初始化
		AdManager.setDebugMode(false);//设置广告模式
		AdManager.setLogMode(false);
		AdManager.setRefershinterval(-1);//设置刷新间隔时间
		// 设置额外定向条件
		String appName = AlveLinTargeting.getAppName();
		// A targeting value is forwarded only when present and non-empty; otherwise the setter is
		// not called, and any value set by an earlier call stays in the SDK.
		if ((null != appName) && (!TextUtils.isEmpty(appName))) {
			AdManager.setAppName(appName);//设置应用名称
		}
		String keywords = AlveLinTargeting.getKeywords();
		if ((null != keywords) && (!TextUtils.isEmpty(keywords))) {
			AdManager.setContentTargeting(keywords);// 额外定向条件
		}
		String birthDay = AlveLinTargeting.getBirthday();
		if ((null != birthDay) && (!TextUtils.isEmpty(birthDay))) {
			AdManager.setBirthday(birthDay);// 设置用户生日
		}
		String postalCode = AlveLinTargeting.getPostalCode();
		if ((null != postalCode) && (!TextUtils.isEmpty(postalCode))) {
			AdManager.setPostalCode(postalCode);//设置用户地区（邮政编码）
		} 
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		try {
			number = tm.getLine1Number();
		} catch (SecurityException e) {
			// Without the phone-state permission no number is set.
		}
		// The number may be null or empty even with the permission, so the same non-empty check
		// applies.
		if ((null != number) && (!TextUtils.isEmpty(number))) {
			AdManager.setTelephoneNumber(number);//设置用户手机号码
		}
		try{	
			Display displays = activity.getWindowManager().getDefaultDisplay();
			// Built as width then height, so a 480 by 800 display yields "480x800".
			String resolution = displays.getWidth() + "x" + displays.getHeight();
			AdManager.setResolution(resolution);//设置用户分辨率
			
			// Picks the mode from the layout's ad type: full-screen, video, or banner for any
			// other value.
			if(alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD){
				// The engine is initialized, configured and given this listener before
				// startFullScreenAd(). The outcome arrives in onReceiveFullScreenAd or
				// onFailedToReceiveFullScreenAd.
				AdEngine.initAdEngine(activity);
				AdManager.setLoadingImg(2130837506);
				AdEngine.setAdListener(this);
				AdManager.setFullScreenTimerTextColor(Color.WHITE);
				AdManager.setShowFullScreenTimer(true);
			    AdManager.setFullScreenAdspaceId(ration.key);
				AdEngine.getAdEngine().startFullScreenAd();
			}else if(alveLinLayout.getAdType() == AlveLinTargeting.VIDEO_AD){
				// The video branch only records the ad space id; it registers no listener and
				// starts no request here.
				AdManager.setVideoAdspaceId(ration.key);
			} else{
				// Registered before the view is created or restarted, so banner results reach
				// onReceiveAd, onFailedToReceiveAd or onRefreshAd.
				AdEngine.setAdListener(this);
				// The first banner creates this instance's view. Later calls reuse it and call start()
				// instead.
				if(adView == null){
				    adView = new AdView(activity, ration.key, true, false);
				}else{
					 adView.start();
				}
				RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				adLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				// The view is added to the layout on every banner call, centred by the rule above,
				// whether it was just built or reused.
				alveLinLayout.addView(adView, adLayout);	
				
			    flag = true;
			}
		
		}catch(IllegalArgumentException e){

			// Only IllegalArgumentException is caught; it hands the slot on through rollover()
			// instead of showing an ad.
			alveLinLayout.rollover();
		}
	}

	@Override
	public void finish() {
		
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
	    // Detaches this instance's view and clears the reference, so the next banner handle()
	    // builds a fresh AdView.
	    alveLinLayout.removeView(adView);
	
		Log.d(AlveLinUtil.ALVELIN, "AdChina Finished");
		if (adView != null) {
			adView = null;
		}
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// Clicks are forwarded to the layout's counter.
		alveLinLayout.countClick();
	}
	
	public boolean OnRecvSms(AdView view, String content) {
		return false;
	}

	@Override
	public void onFailedToPlayVideoAd() {
		Log.d(AlveLinUtil.ALVELIN, "AdChina onFailedToPlayVideoAd");
	}

	@Override
	public void onReceiveVideoAd() {

	}

	@Override
	public void onFailedToReceiveVideoAd() {
		Log.d(AlveLinUtil.ALVELIN, "AdChina onFailedToReceiveVideoAd");
		AdEngine.getAdEngine();
		// Unregisters this adapter from the engine before handing off; the getAdEngine() result is
		// not used.
		AdEngine.setAdListener(null);
		// When the activity is finishing, nothing is rolled over or cleared.
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// The rollover happens first, then this instance's view is dropped so the next banner
			// handle() builds a new one.
			alveLinLayout.rollover();
			// A video ad space (type 7) builds no banner view.
			if (adView != null) {
				adView.destroyDrawingCache();
				adView = null;
			}
		}
	}

	@Override
	public void onPlayVideoAd() {
		Log.d(AlveLinUtil.ALVELIN, "AdChina PlayVideoAd success");
	}

	@Override
	public void onReceiveAd(AdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "AdChina BannerAd success");
		AdEngine.getAdEngine();
		// Unregisters this adapter first, so this banner request is handled once here.
		AdEngine.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			// The view is passed to the layout's handler rather than added directly;
			// rotateThreadedDelayed() then schedules the next ad.
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 21));
			// 轮播
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onFailedToReceiveAd(AdView adView) {
		Log.d(AlveLinUtil.ALVELIN, "AdChina onFailedToReceiveAd");
		AdEngine.getAdEngine();
		AdEngine.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
			// Here adView is the parameter, which shadows the field, so the field is cleared
			// through this.
			adView.destroyDrawingCache();
			this.adView = null;
		}
	}

	/**
	 * 广告显示后自动刷新触发
	 * onFailedToRefreshAd -- 刷新广告失败回调
	 * onRefreshAd -- 刷新广告成功
	 */
	@Override
	public void onFailedToRefreshAd(AdView adView) {
		
		
	}

	@Override
	public void onRefreshAd(AdView adView) {
		// Example: handle() sets the flag to true, the first refresh clears it and posts the view,
		// and a second refresh does nothing until the next banner handle().
		if(flag){
			 Log.d(AlveLinUtil.ALVELIN, "AdChina onRefreshAd");
		        flag = false;
				AdEngine.getAdEngine();
				AdEngine.setAdListener(null);
				if (!activity.isFinishing()) {
					AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
					if (alveLinLayout == null) {
						return;
					}
					
					alveLinLayout.alveLinManager.resetRollover();
					alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 21));
					// 轮播
					alveLinLayout.rotateThreadedDelayed();
				}
		}
		
	}

	/**  全屏广告 回调 **/
	@Override
	public void onDisplayFullScreenAd() {	
	}

	@Override
	public void onEndFullScreenLandpage() {
			
	}

	@Override
	public void onFailedToReceiveFullScreenAd() {
		Log.d(AlveLinUtil.ALVELIN, "AdChina onFailedToReceiveFullScreenAd");
		AdEngine.getAdEngine();
		// Unregisters this adapter before rolling over. The full-screen branch builds no banner
		// view, so there is none to clear here.
		AdEngine.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onReceiveFullScreenAd() {
		Log.d(AlveLinUtil.ALVELIN, "AdChina FullScreenAd success");
		AdEngine.setAdListener(null);
		// If the activity is finishing, the ad is neither shown nor counted.
		if(!activity.isFinishing()){	
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			 // 关闭按钮在最上层
			ImageButton mCloseButton = new ImageButton(activity);
			AdManager.setCloseImg(2130837504);
		    // The close image is read from a classpath resource, and the stream is closed once the
		    // drawable has been built from it.
		    InputStream is= this.getClass().getResourceAsStream("/com/alvelin/assets/close_btn.png");
		    Drawable bd = new BitmapDrawable(is);
		    if (is != null) {
		    	try {
		    		is.close();
		    	} catch (IOException e) {
		    	}
		    }
		    mCloseButton.setImageDrawable(bd);
			mCloseButton.setBackgroundColor(Color.TRANSPARENT);	    
			mCloseButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					// Any touch on the button clears every view from the layout, stops the
					// full-screen ad and consumes the event.
					alveLinLayout.removeAllViews();;  
					AdEngine.getAdEngine().stopFullScreenAd();
					return true;
				}
			});

		    AdEngine.getAdEngine().showFullScreenAd(null); 
		    // The button is added after the ad is shown, so it is the layout's last child.
		    alveLinLayout.addView(mCloseButton);
			alveLinLayout.alveLinManager.resetRollover();
			// Only this full-screen path counts an impression in this adapter; the banner paths
			// leave that to the layout.
			alveLinLayout.countImpAd();
		}
	}

	@Override
	public void onStartFullScreenLandPage() {
		
	}

}
