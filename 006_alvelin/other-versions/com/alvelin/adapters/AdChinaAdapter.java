/*
 * Requests an AdChina ad for the AlveLinLayout this adapter was built with and reports the result
 * back to that layout. handle copies the non-empty targeting values from AlveLinTargeting into the
 * static AdManager settings, sets up the engine and registers this adapter as its listener. It
 * then starts a full-screen or banner request, or only sets a video adspace id, according to the
 * layout's ad type. The engine answers through the listener methods: success resets the layout's
 * rollover and shows the ad, and failure calls rollover so the layout can move on. Every callback
 * that acts first removes this adapter as the engine's listener, and it skips the layout work once
 * the activity is finishing.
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
 * engine is static, so it is shared by every AdChinaAdapter instance; adView is this instance's own
 * banner view, built with the activity of its handle call.
 */
public class AdChinaAdapter extends AlveLinAdapter implements AdListener {
    private AdView adView;
    private static AdEngine engine;
    /**
     * Created in handle for a full-screen request. onReceiveFullScreenAd adds this field to the
     * layout, not the view the engine passes in.
     */
    private FullScreenAdView mFullScreenImageView;
    /**
     * Set from the reference in handle and again in onReceiveFullScreenAd; the close button's
     * touch listener reads this field when it fires.
     */
    private AlveLinLayout alveLinLayout;
    /**
     * Set in handle before the listener is registered, because every acting callback calls
     * isFinishing on it.
     */
    private Activity activity;
    /**
     * Lets onRefreshAd act only once per banner request: handle sets it true when a banner starts,
     * and onRefreshAd clears it.
     */
    private boolean flag = true;

    /**
     * Does nothing beyond the base constructor; the request starts only when handle is called.
     */
    public AdChinaAdapter(AlveLinLayout alveLinLayout, Ration ration) {
        super(alveLinLayout, ration);
    }

    @Override
    public void handle() {
        // If either reference has been cleared, handle returns without a request and without
        // calling rollover.
        alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null) {
            return;
        }
        activity = alveLinLayout.activityReference.get();
        if (activity == null) {
            return;
        }
        // 当发布App时,请把debugMode和logMode设置为false
        AdManager.setDebugMode(false);
        AdManager.setLogMode(false);

        // 设置应用名称
        String appName = AlveLinTargeting.getAppName();
        // Null or empty targeting values are skipped, so none of them is ever passed to AdManager.
        if (!TextUtils.isEmpty(appName)) {
            AdManager.setAppName(appName);
        }

        // 设置定向广告
        String keywords = AlveLinTargeting.getKeywords();
        if (!TextUtils.isEmpty(keywords)) {
            AdManager.setContentTargeting(keywords);
        }

        // 设置用户生日
        String birthDay = AlveLinTargeting.getBirthday();
        if (!TextUtils.isEmpty(birthDay)) {
            AdManager.setBirthday(birthDay);
        }

        // 设置用户邮编
        String postalCode = AlveLinTargeting.getPostalCode();
        if (!TextUtils.isEmpty(postalCode)) {
            AdManager.setPostalCode(postalCode);
        }

        // 设置用户电话号码
        TelephonyManager tm = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // May return null or "", and then no number is sent. Without the phone-state permission
        // no number is set.
        String number = null;
        try {
            number = tm.getLine1Number();
        } catch (SecurityException e) {
        }
        if (!TextUtils.isEmpty(number)) {
            AdManager.setTelephoneNumber(number);
        }

        try {
            // The engine is set up again on every handle call, and the result replaces the static
            // field shared by all instances. The listener must be set before startFullScreenAd or
            // startBannerAd so the results reach this adapter.
            engine = AdEngine.initAdEngine(activity);
            AdEngine.getAdEngine().setAdListener(this);

            // 设置屏幕分辨率
            {
                Display display = activity.getWindowManager()
                        .getDefaultDisplay();
                // Width comes first; for example, a 480 by 800 display gives "480x800".
                String res = display.getWidth() + "x" + display.getHeight();
                AdManager.setResolution(res);
            }

            // For any other ad type, such as APad_BIG_BANNER_AD, the engine and listener are set
            // up but no request is started.
            if (alveLinLayout.getAdType() == AlveLinTargeting.FULLSCREEN_AD) {   // 全屏
                // ration.key serves as the adspace id on each of the three paths.
                AdManager.setFullScreenAdspaceId(ration.key);

                // 实时创建 FullScreenAdView 并指定为自己的容器
                mFullScreenImageView = new FullScreenAdView(activity);
                // 设置全屏幅的尺寸
                mFullScreenImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                // 与engine关联
                engine.setFullScreenAdView(mFullScreenImageView);
                // 开始全屏幅的请求
                engine.startFullScreenAd();

            } else if (alveLinLayout.getAdType() == AlveLinTargeting.PHONE_BANNER_AD) {   // 手机banner
                // A banner is requested only when this adapter has no adView yet. The failure
                // callbacks null it.
                if (adView == null) {
                    AdManager.setAdspaceId(ration.key);
                    // The banner view is bound to this call's activity and added to the shared
                    // engine before startBannerAd.
                    adView = new AdView(activity);
                    Extra m = alveLinLayout.extra;
                    // For example, bgRed 255, bgGreen 0 and bgBlue 0 give opaque red, 0xFFFF0000.
                    int bgColor = Color.rgb(m.bgRed, m.bgGreen, m.bgBlue);
                    adView.setBackgroundColor(bgColor);
                    engine.addBannerAdView(adView);
                    // 开始Banner请求
                    engine.startBannerAd();
                    // Re-arms onRefreshAd so that the first refresh of this new banner is handled.
                    flag = true;
                }
            } else if (alveLinLayout.getAdType() == AlveLinTargeting.VIDEO_AD) {
                // The video path only registers the adspace id; nothing is started here.
                AdManager.setVideoAdspaceId(ration.key);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from any setup step hands control back to the layout to
            // try another ration. Other exception types propagate to the caller.
            alveLinLayout.rollover();
        }
    }

    @Override
    public void finish() {
        Log.d("AlveLin SDK", "AdChina Finished");
    }


    @Override
    public void onFailedToReceiveAd(AdView adView) {
        // 请求处理失败
        Log.d("AlveLin SDK", "AdChina onFailedToReceiveAd");
        // 移除请求结果通知
        AdEngine.getAdEngine().setAdListener(null);
        // When the activity is finishing, the layout is left as it is and the adView field is
        // kept.
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.rollover();

            // The layout is rolled over first, and then the banner view is dropped.
            adView.destroyDrawingCache();
            // Clearing the field lets the next handle on this instance build and request a new
            // banner.
            this.adView = null;
        }
    }

    @Override
    public void onFailedToReceiveFullScreenAd(FullScreenAdView arg0) {
        // 请求处理失败
        Log.d("AlveLin SDK", "AdChina onFailedToReceiveFullScreenAd");
        // 移除请求结果通知
        AdEngine.getAdEngine().setAdListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.rollover();

            // Only the local parameter is cleared; mFullScreenImageView keeps its reference.
            arg0.destroyDrawingCache();
            arg0 = null;
        }
    }

    @Override
    public void onFailedToPlayVideoAd() {
        // Only logs; the layout is neither rolled over nor told about the failure.
        Log.d("AlveLin SDK", "AdChina onFailedToPlayVideoAd");
    }

    /**
     * Refresh failures are not passed on to the layout.
     */
    @Override
    public void onFailedToRefreshAd(AdView arg0) {
    }

    @Override
    public void onFailedToReceiveVideoAd() {
        Log.d("AlveLin SDK", "AdChina onFailedToReceiveVideoAd");
        // 移除请求结果通知
        AdEngine.getAdEngine().setAdListener(null);
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.rollover();

            // The video path creates no banner view, so it may be null here.
            if (adView != null) {
                adView.destroyDrawingCache();
                adView = null;
            }
        }
    }

    @Override
    public void onPlayVideoAd() {
        Log.d("AlveLin SDK", "AdChina PlayVideoAd success");
    }

    @Override
    public void onRefreshAd(AdView arg0) {
        if (flag) {
            // Banner刷新广告通知, 只处理第一次
            Log.d("AlveLin SDK", "AdChina onRefreshAd");
            // The flag is cleared before the finishing check, so a refresh that arrives while the
            // activity is closing still uses up the one-time handling.
            flag = false;
            // 移除自刷新结果监听
            AdEngine.getAdEngine().setAdListener(null);
            if (!activity.isFinishing()) {
                AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
                if (alveLinLayout == null) {
                    return;
                }
                // Same three steps as onReceiveAd: reset the manager's rollover, post arg0 with
                // the value 21 to the layout's handler, and schedule the next rotation.
                alveLinLayout.alveLinManager.resetRollover();
                // Now tell the AlveLinLayout that we're free to show the ad
                alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, arg0,
                        21));
                alveLinLayout.rotateThreadedDelayed();
            }
        }
    }

    @Override
    public void onReceiveAd(AdView arg0) {
        // 请求处理成功
        Log.d("AlveLin SDK", "AdChina BannerAd success");
        // 移除请求结果通知
        AdEngine.getAdEngine().setAdListener(null);
        // The view posted for display is arg0 from the engine, not the adView field.
        if (!activity.isFinishing()) {
            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.alveLinManager.resetRollover();
            // Now tell the AlveLinLayout that we're free to show the ad
            alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, arg0,
                    21));
            alveLinLayout.rotateThreadedDelayed();
        }
    }

    @Override
    public void onReceiveFullScreenAd(FullScreenAdView arg0) {
        // 请求处理成功
        Log.d("AlveLin SDK", "AdChina FullScreenAd success");
        // 移除请求结果通知
        AdEngine.getAdEngine().setAdListener(null);
        if (!activity.isFinishing()) {
            alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                return;
            }
            // A new close button is built each time a full-screen ad arrives; its image is a
            // classpath resource.
            ImageButton mCloseButton = new ImageButton(activity);
            InputStream is = this.getClass().getResourceAsStream("/com/alvelin/assets/close_btn.png");
            // BitmapDrawable decodes the stream in its constructor, so the stream can be closed
            // right afterwards. A missing resource gives a null stream, which is not closed.
            Drawable adFrameDrawable = new BitmapDrawable(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            mCloseButton.setImageDrawable(adFrameDrawable);
            // 0 is fully transparent, so only the button's image shows.
            mCloseButton.setBackgroundColor(0);
            mCloseButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch event, including the first down, removes every child of the
                    // layout, the ad and the button alike, and consumes the event.
                    alveLinLayout.removeAllViews();
                    return true;
                }
            });
            // Unlike the banner path, the full-screen view is added directly on this thread rather
            // than through handler.post, and no rotation is scheduled.
            alveLinLayout.addView(mFullScreenImageView);
            alveLinLayout.addView(mCloseButton);
            alveLinLayout.alveLinManager.resetRollover();
            //统计
            alveLinLayout.countImpAd();
        }
    }

    @Override
    public boolean OnRecvSms(AdView arg0, String arg1) {
        // Returns false for every call and does nothing else.
        return false;
    }
}
