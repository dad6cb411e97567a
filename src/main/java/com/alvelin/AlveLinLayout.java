/*
 * Hosts a rotating ad slot inside an activity: construction records the activity and key, then
 * queues InitRunnable on a one-thread scheduler. InitRunnable builds an AlveLinManager, resolves a
 * country code, loads the configuration into extra and starts the rotation. Each rotation runs
 * rotateAd on the scheduler, which picks the next Ration and posts handleAd to the handler; an
 * adapter then shows a view through pushSubView, which records an impression. Visibility and focus
 * callbacks keep hasWindow and isScheduled in step, so rotation stops while hidden and restarts
 * once. Request, impression, click and failure counts are sent over HTTP; a failed send is kept
 * through DataBackup.
 */
package com.alvelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvelin.adapters.AlveLinAdapter;
import com.alvelin.adapters.BaiduJsonAdapter;
import com.alvelin.anim.AdAnimation;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.obj.Update;
import com.alvelin.task.SendCountTask;
import com.alvelin.util.AlveLinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AlveLinLayout extends RelativeLayout {

	/**
	 * Bound to the looper of the thread that constructs the layout; HandleAdRunnable is posted
	 * here so handleAd and the view changes in pushSubView run on that thread rather than on the
	 * scheduler thread.
	 */
	public final Handler handler = new Handler();
	/**
	 * A single worker thread, so InitRunnable, the rotations, the count pings and the location
	 * lookup all run one at a time, in the order they fall due.
	 */
	public final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	/**
	 * Runnables reach the activity through this weak reference; InitRunnable stops at once when
	 * the activity has already been collected.
	 */
	public WeakReference<Activity> activityReference;
	/**
	 * Always points to this layout, set in init; pushSubView adds and removes the ad views here
	 * and returns without change once it has been cleared.
	 */
	public WeakReference<RelativeLayout> superViewReference;
	/**
	 * The Ration now on screen; pushSubView copies nextRation into it, and rotateAd passes it to
	 * getRation so the manager can choose what follows it.
	 */
	public Ration activeRation;
	/**
	 * Static, so it holds the activity of whichever layout ran init last; insertData, the update
	 * dialog and the download service all use it.
	 */
	static Context activityContext;
	/**
	 * The candidate picked by rotateAd or rollover and read by handleAd; it becomes activeRation
	 * only once pushSubView has run.
	 */
	public Ration nextRation;
	public AlveLinManager alveLinManager;
	public Extra extra;
	public Update update;

	/**
	 * Set to subView.toString() for each view that is pushed; a click is counted only while this
	 * differs from clickflag, so each view counts at most one click.
	 */
	public String clickview = "";
	/**
	 * The clickview value of the last view whose click was counted.
	 */
	public String clickflag = "";
	/**
	 * Upper bounds applied in onMeasure; 0, the value set in init, means no limit.
	 */
	private int maxWidth;
	private int maxHeight;

	/**
	 * Display kind passed to init, such as AlveLinTargeting.PHONE_BANNER_AD or FULLSCREEN_AD; it
	 * decides how views are laid out and whether the slot rotates again after a failure.
	 */
	private int ad_type;
	/**
	 * When true InitRunnable calls offlineConfigurationPriority on the manager, otherwise
	 * getConfigurationPriority.
	 */
	private boolean expressMode;

	/**
	 * Starts as 50 and is multiplied by density in init, so with density 1.5 it becomes 75 px; it
	 * sets the fixed ad height and the size of the close button.
	 */
	private int height = 50;
	public static final String ALVELIN_KEY = "ALVELIN_KEY";
	public static final String ALVELIN_ADTYPE = "ALVELIN_ADTYPE";
	// 联网超时
	private static final int TIMEOUT_TIME = 30000;
	// 更新提示的间隔时间
	private static int UPDATE_DIALOG_TIME = 86400000;
	// 最近一次展示的广告类型
	private static int totalAdType;
	// 是否嵌套开关变量

	private boolean hasWindow;

	// 当hasWindow由false变为true时，isScheduled不一定为true，
	// 只有当isScheduled由false变为true时，才会重新调度广告轮换。
	private boolean isScheduled;
	/**
	 * Screen density from AlveLinUtil, used to scale height and passed to AdAnimation.
	 */
	private double density;
	/**
	 * Assigned by InitRunnable.run, which runs on the scheduler thread; onInterceptTouchEvent and
	 * the update code read extra and update through it.
	 */
	private AlveLinLayout alveLinLayout;

	/**
	 * The message code that updateHandler handles to show the update dialog.
	 */
	private final int UPDATE_DOWN = 1;

	// 更新提示中的“开始下载”文字
	private String startDownload;

	/**
	 * Caps the measured width; see onMeasure.
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * Every public constructor passes to init, which queues the work that loads the configuration;
	 * a later visibility or focus change can queue it again.
	 */
	public AlveLinLayout(Activity context, String keyAlveLin, int ad_type) {
		super(context);
		init(context, keyAlveLin, ad_type, true);
	}

	/**
	 * Uses the phone banner type with expressMode on.
	 */
	public AlveLinLayout(Activity context, String keyAlveLin) {
		super(context);
		init(context, keyAlveLin, AlveLinTargeting.PHONE_BANNER_AD, true);
	}

	/**
	 * Uses the phone banner type with the given expressMode.
	 */
	public AlveLinLayout(Activity context, String keyAlveLin, boolean expressMode) {
		super(context);
		init(context, keyAlveLin, AlveLinTargeting.PHONE_BANNER_AD, expressMode);
	}

	public AlveLinLayout(Activity context, String keyAlveLin, int ad_type, boolean expressMode) {
		super(context);
		init(context, keyAlveLin, ad_type, expressMode);
	}

	/**
	 * Inflation path: the key comes from manifest meta-data, and the context is cast to Activity,
	 * so the layout has to be inflated by an activity.
	 */
	public AlveLinLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		String key = getAlveLinKey(context);

		init((Activity) context, key, AlveLinTargeting.PHONE_BANNER_AD, true);
	}

	/**
	 * 从活动或应用的meta-data中读取ADMOGO_KEY
	 */
	protected String getAlveLinKey(Context context) {
		// Looks up the context's own class as an activity component; this works only when the
		// context is the activity named in the manifest.
		String packageName = context.getPackageName();
		String activityName = context.getClass().getName();

		PackageManager pm = context.getPackageManager();
		Bundle bundle = null;
		try {
			// Activity meta-data wins; if that activity cannot be found the method returns null
			// without trying the application meta-data.
			ActivityInfo info = pm.getActivityInfo(new ComponentName(packageName, activityName), PackageManager.GET_META_DATA);
			bundle = info.metaData;
			if (bundle != null && bundle.getString(ALVELIN_KEY) != null)
				return bundle.getString(ALVELIN_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		// Fallback: the application-level meta-data under the same ALVELIN_KEY name.
		try {
			ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			bundle = info.metaData;
			if (bundle == null)
				return null;
			return bundle.getString(ALVELIN_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}


	/**
	 * 初始化广告页面对象参数
	 * 
	 * @param context
	 *            活动
	 * @param keyAlveLin
	 *            key
	 * @param ad_type
	 *            广告类型（嵌套类型还是页面类型）
	 * @param expressMode
	 *            true时优先使用离线配置
	 */
	protected void init(Activity context, String keyAlveLin, int ad_type, boolean expressMode) {
		// Runs before any view work; the key and the flags must be set before InitRunnable is
		// queued, because it reads them on the scheduler thread.
		density = AlveLinUtil.getDensity(context);
		// The compound assignment converts back to int, so a density of 1.33 gives (int) 66.5 = 66
		// px.
		height *= density;

		activityContext = context;

		// Runnables keep only weak references to the activity and to this layout, so a queued task
		// does not keep a closed activity alive.
		activityReference = new WeakReference<Activity>(context); // To prevent
																	// cyclic
																	// reference
																	// problems

		superViewReference = new WeakReference<RelativeLayout>(this);

		this.keyAlveLin = keyAlveLin;

		// Both start true so the first rotateAd proceeds; rotateAd clears isScheduled when it
		// finds no window, which lets the visibility callbacks restart rotation once.
		this.hasWindow = true;
		this.isScheduled = true;
		this.ad_type = ad_type;
		this.expressMode = expressMode;

		// 调度线程空闲时自行结束，有新任务时再建，布局不再轮换后不留线程
		scheduler.setKeepAliveTime(10, TimeUnit.SECONDS);
		// With a 10 second keep-alive, the single core thread ends after 10 idle seconds and is
		// created again when a task is scheduled.
		scheduler.allowCoreThreadTimeOut(true);

		// 启动本线程建立广告所需条件
		scheduler.schedule(new InitRunnable(this, keyAlveLin, ad_type, expressMode), 0, TimeUnit.SECONDS);

		// Scroll bars are switched off and the size caps are reset to 0, meaning no limit until
		// setMaxWidth or setMaxHeight is called.
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		maxWidth = 0;
		maxHeight = 0;
	}

	/**
	 * Shrinks only: for a 720 px width spec with maxWidth 480 the spec becomes AT_MOST 480, while
	 * a 320 px spec is passed through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Make sure we don't exceed the maximum size, if set
		if (maxWidth > 0 && width > maxWidth)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		// The same cap applied to the height.
		if (maxHeight > 0 && height > maxHeight)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

		// Now call the superclass
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Runs on the scheduler thread; it prepares the manager, the close button image, the country
	 * code and the configuration, then starts the first rotation. It is queued again from the
	 * visibility callbacks when extra is still null.
	 */
	private class InitRunnable implements Runnable {

		/**
		 * A weak reference, so a layout that is no longer in use can be collected before this task
		 * runs.
		 */
		private WeakReference<AlveLinLayout> alveLinLayoutReference;
		private String keyAlveLin;
		private int ad_Type;
		private boolean expressMode;

		public InitRunnable(AlveLinLayout alveLinLayout, String keyAlveLin, int ad_Type, boolean expressMode) {
			alveLinLayoutReference = new WeakReference<AlveLinLayout>(alveLinLayout);
			this.keyAlveLin = keyAlveLin;
			this.ad_Type = ad_Type;
			this.expressMode = expressMode;
		}

		@Override
		public void run() {
			// This also sets the outer alveLinLayout field, which onInterceptTouchEvent and the
			// update code rely on.
			alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				Activity activity = alveLinLayout.activityReference.get();
				if (activity == null) {
					return;
				}

				// The manager is created once and reused when this task is queued again; it gets
				// the application context, not the activity.
				if (alveLinLayout.alveLinManager == null) {
					alveLinLayout.alveLinManager = new AlveLinManager(new WeakReference<Context>(activity.getApplicationContext()), keyAlveLin, ad_Type, expressMode, new WeakReference<AlveLinLayout>(alveLinLayout));
				}
				InputStream closeAdStream = null;
				// AlveLinManager.pngSize picks which of the two bundled close button images is
				// loaded from the classpath.
				if (AlveLinManager.pngSize == 3) {
					closeAdStream = getClass().getResourceAsStream("/com/alvelin/assets/adsmogo_ad_close_h.png");
				} else {
					closeAdStream = getClass().getResourceAsStream("/com/alvelin/assets/adsmogo_ad_close.png");
				}
				// The stream is decoded here before it is closed on the next lines.
				adCloseBtnBg = new BitmapDrawable(closeAdStream);
				try {
					closeAdStream.close();
				} catch (IOException e) {
				}

				// Checked under the layout's lock, the same lock the visibility callbacks take, so
				// a window loss and isScheduled=false are seen together; after this return, a
				// later visible or focus event queues this task again.
				synchronized (alveLinLayout) {
					if (!alveLinLayout.hasWindow) {
						// 如果尚未嵌套到activity或activity已关闭，则取消广告请求，并将开关flag关闭
						alveLinLayout.isScheduled = false;
						return;
					}
				}

				// A country code set in AlveLinTargeting by the app is used as given; otherwise it
				// comes from the device.
				if (TextUtils.isEmpty(AlveLinTargeting.countryCode)) {
					TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

					// 取得deviceId判断是否为模拟器 true为模拟器， false为真实机器（没有读取手机状态的权限时按真实机器处理）
					String deviceId = "";
					// Without permission to read the phone state, deviceId stays "" and the device
					// is treated as real, as the comment above says.
					try {
						deviceId = telephonyManager.getDeviceId();
					} catch (SecurityException e) {
					}
					// A null device id or the fixed id on this line marks the device as an
					// emulator; isEmulator is static, so once true it stays true for every layout.
					if (deviceId == null || deviceId.equals("000000000000000")) {
						isEmulator = true;
					}
					// An emulator uses the default locale's country; a real device tries the
					// network country first and falls back to the locale when that is empty.
					if (isEmulator) {
						countryCode = Locale.getDefault().getCountry().toLowerCase(); 
					} else {
						countryCode = telephonyManager.getNetworkCountryIso().toLowerCase();
						if (TextUtils.isEmpty(countryCode)) {
							countryCode = Locale.getDefault().getCountry().toLowerCase();
						}
					}
				} else {
					// countryCode is static and shared by all layouts; the lowercase value is sent
					// in every count URL.
					countryCode = AlveLinTargeting.countryCode;
				}

				// The location is set before the configuration is loaded on the next lines.
				alveLinLayout.alveLinManager.setLocation(countryCode);

				if (expressMode) {
					alveLinLayout.alveLinManager.offlineConfigurationPriority();
				} else {
					alveLinLayout.alveLinManager.getConfigurationPriority();
				}

				// 通过广告平台返回的Extra类获取联网配置信息
				alveLinLayout.extra = alveLinLayout.alveLinManager.getExtra();

				// The last time the update dialog was shown is stored per key; the default 0 makes
				// the first run pass the 24 hour check, since UPDATE_DIALOG_TIME is 86,400,000 ms.
				SharedPreferences spf = activityContext.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
				long updateTimeMillis = spf.getLong("mogo_update_time", 0);
				// 第一次显示广告，或者2次检查更新时间大于系统设定
				if (System.currentTimeMillis() > updateTimeMillis + UPDATE_DIALOG_TIME && alveLinLayout.extra != null && !TextUtils.isEmpty(alveLinLayout.extra.packageName)) {
					scheduler.schedule(new IfUpdate(), 0, TimeUnit.SECONDS); // 检查更新，如果有更新
																				// 弹出对话框
																				// 让用户选择是否需要更新
				}

				// A null extra means no configuration, so nothing is shown and no rotation starts;
				// a later visibility change will queue this task again.
				if (alveLinLayout.extra == null) {
					Log.i(AlveLinUtil.ALVELIN, "Stop Show Ads");
				} else {
					// The location lookup runs only when the configuration switches it on, on a
					// real device, and when the app did not set a country itself.
					if (alveLinLayout.extra.locationOn == 1) {
						Log.d(AlveLinUtil.ALVELIN, "location is ON");
						if (!isEmulator && TextUtils.isEmpty(AlveLinTargeting.countryCode)) { // 不是模拟器而且客户端没有设置地理位置
							scheduler.schedule(new getAdByCountryCode(alveLinLayout, activity, countryCode), 0, TimeUnit.SECONDS);
						}
					}

					// setAnimation reads extra.transition, so it has to follow the null check
					// above; rotateAd then chooses the first ad.
					setAnimation(); // 设置广告位切换效果
					alveLinLayout.rotateAd(); // 获取请求，提取下阶段广告对象，并启动线程执行执行接下来的操作
				}

			}
		}
	}

	/**
	 * The three visibility hooks share one rule: becoming visible sets hasWindow and restarts
	 * rotation only if rotateAd or InitRunnable had cleared isScheduled, so a running cycle is
	 * never doubled; becoming hidden only clears hasWindow, and the cycle stops itself at its next
	 * step.
	 */
	protected synchronized void onWindowVisibilityChanged(int visibility) {
		if (visibility == VISIBLE) {
			hasWindow = true;
			if (this.getVisibility() != VISIBLE) {
				setVisibility(VISIBLE);
			}
			if (!isScheduled) {
				isScheduled = true;
				if (extra != null) {
					this.rotateThreadedNow();
				} else {
					scheduler.schedule(new InitRunnable(this, keyAlveLin, ad_type, expressMode), 0, TimeUnit.SECONDS);
				}
			}
		} else {
			hasWindow = false;
		}
	}

	/**
	 * Losing focus also marks a pending impression task as invalid, so an impression is not sent
	 * for an ad that was left before the 5 second delay in countImpression passed.
	 */
	public synchronized void onWindowFocusChanged(boolean hasWindowFocus) {

		if (hasWindowFocus) {
			hasWindow = true;
			if (this.getVisibility() != VISIBLE) {
				setVisibility(VISIBLE);
			}
			if (!isScheduled) {
				isScheduled = true;
				if (extra != null) {
					this.rotateThreadedNow();
				} else {
					scheduler.schedule(new InitRunnable(this, keyAlveLin, ad_type, expressMode), 0, TimeUnit.SECONDS);
				}
			}
		} else {
			// Only an impression task is cancelled; the task object stays in sendImpCountTask
			// until countImpression replaces it.
			if (sendImpCountTask != null && sendImpCountTask.getActionCode() == SendCountTask.ACTION_COUNT_IMP) {
				sendImpCountTask.setValid(false);
			}
			hasWindow = false;
		}
	}

	/**
	 * hasWindow is updated before super.setVisibility, and a visible call can start rotation
	 * again; the other two hooks call this method as well.
	 */
	@Override
	public synchronized void setVisibility(int visibility) {

		if (visibility == VISIBLE) {
			hasWindow = true;
			if (!isScheduled) {
				isScheduled = true;
				if (extra != null) {
					this.rotateThreadedNow();
				} else {
					scheduler.schedule(new InitRunnable(this, keyAlveLin, ad_type, expressMode), 0, TimeUnit.SECONDS);
				}
			}
		} else {
			hasWindow = false;
		}
		super.setVisibility(visibility);
	}

	/**
	 * 执行切换广告条操作，获取一条广告信息
	 */
	private synchronized void rotateAd() {
		// This is the only point that stops the cycle: with no window, isScheduled turns false and
		// nothing is scheduled, until a visibility or focus event restarts it.
		if (!hasWindow) {
			isScheduled = false;
			return;
		}

		// Runs on the scheduler thread under the layout's lock; only choosing the ration happens
		// here, and showing it is handed to the handler's thread.
		Log.i(AlveLinUtil.ALVELIN, "Rotating Ad");

		// getRation receives the ad now on screen so the manager can pick what follows it; null
		// means it has nothing to offer, which handleAd deals with.
		nextRation = alveLinManager.getRation(activeRation);
		// 向主线程发条显示的消息
		handler.post(new HandleAdRunnable(this));
	}

	/**
	 * 从后台获取一条新的广告后的动作 显示或者无广告显示
	 */
	private void handleAd() {
		// Three outcomes when no ration was found: an empty list waits one cycle (banner only, and
		// only when isGetInfo is false); a fill list that still has entries resets the fill
		// rollover and retries at once; otherwise a failure is counted, the rollover is reset and
		// a banner waits one cycle.
		if (nextRation == null) {
			// 没有广告
			if (alveLinManager.rationsList.size() <= 0) {
				// 广告列表ration 列表为空，
				Log.e(AlveLinUtil.ALVELIN, "Sum of ration weights is 0 - no ads to be shown");
				if (!alveLinManager.isGetInfo) {
					if (ad_type == AlveLinTargeting.PHONE_BANNER_AD) {
						rotateThreadedDelayed();
					}
				}

				return;
			} else {
				// Both checks must pass before retrying at once, so the fill list is tried again
				// from its start before the slot is reported as empty.
				if (alveLinManager.fillRationsList.size() > 0 && !alveLinManager.fillRListEmpty()) {
					alveLinManager.resetFillRollover();
					rotateThreadedNow();
					return;
				} else {
					// 无广告显示
					Log.e(AlveLinUtil.ALVELIN, "nextRation is null!");
					// countFailed reports against AlveLinManager.lastRation, not nextRation, which
					// is null at this point.
					countFailed();
					alveLinManager.resetRollover();

					// 执行切换广告
					if (ad_type == AlveLinTargeting.PHONE_BANNER_AD) {
						// Fullscreen slots do not retry, so for them a failure ends the rotation.
						rotateThreadedDelayed();
					}
					return;
				}
			}
		}
		// 有广告
		String rationInfo = String.format("Showing ad:\n\tnid: %s\n\tname: %s\n\ttype: %d\n\tkey: %s\n\tkey2: %s", nextRation.nid, nextRation.name, nextRation.type, nextRation.key, nextRation.key2);
		// The adapter is chosen from nextRation; any Throwable it throws moves to the next ration
		// through rollover instead of ending the cycle.
		Log.d(AlveLinUtil.ALVELIN, rationInfo);
		try {
			AlveLinAdapter.handle(this, nextRation);
		} catch (Throwable t) {
			Log.w(AlveLinUtil.ALVELIN, "Caught an exception in adapter:", t);
			rollover();
		}
	}

	/**
	 * 执行切换广告
	 */
	public void rotateThreadedNow() {
		// Queues rotateAd with no delay; it still runs behind any tasks already waiting on the
		// single scheduler thread.
		scheduler.schedule(new RotateAdRunnable(this), 0, TimeUnit.SECONDS);
	}

	/**
	 * Waits extra.cycleTime seconds before the next rotation; for the last ad type 24 the wait is
	 * shortened to fit within 30 seconds: a cycleTime of 20 gives 28 s, while 45 gives 43 s.
	 */
	public void rotateThreadedDelayed() {

		// 类型24的广告需在30秒内切换
		if (totalAdType == 24) {
			if (extra.cycleTime <= 30) {
				Log.d(AlveLinUtil.ALVELIN, "YouMiAd need call rotateAd() in 30 seconds");
				// Any cycleTime of 30 or less becomes a 28 second delay for this type.
				scheduler.schedule(new RotateAdRunnable(this), 28, TimeUnit.SECONDS);

			} else {
				Log.d(AlveLinUtil.ALVELIN, "Will call rotateAd() in " + extra.cycleTime + " seconds");
				scheduler.schedule(new RotateAdRunnable(this), extra.cycleTime - 2, TimeUnit.SECONDS);
			}
		} else {
			Log.d(AlveLinUtil.ALVELIN, "Will call rotateAd() in " + extra.cycleTime + " seconds");
			// extra must be set at this point; every caller is reached only after InitRunnable
			// found a non-null extra.
			scheduler.schedule(new RotateAdRunnable(this), extra.cycleTime, TimeUnit.SECONDS);
		}
	}

	/**
	 * Static and holding a weak reference, so a scheduled rotation does not keep the layout alive;
	 * a collected layout makes the task do nothing.
	 */
	private static class RotateAdRunnable implements Runnable {
		private WeakReference<AlveLinLayout> alveLinLayoutReference;

		public RotateAdRunnable(AlveLinLayout alveLinLayout) {
			this.alveLinLayoutReference = new WeakReference<AlveLinLayout>(alveLinLayout);
		}

		@Override
		public void run() {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				alveLinLayout.rotateAd();
			}
		}
	}

	/**
	 * Given by adapters to put their view on screen; run calls pushSubView, which changes views,
	 * so it has to run on the view's thread.
	 */
	public static class ViewAdRunnable implements Runnable {
		private WeakReference<AlveLinLayout> alveLinLayoutReference;
		private ViewGroup nextView;
		private int width;
		private int height;

		/**
		 * Writes the static totalAdType at construction, so it holds the type of the last runnable
		 * built, and rotateThreadedDelayed reads it when deciding the delay.
		 */
		public ViewAdRunnable(AlveLinLayout alveLinLayout, ViewGroup nextView, int adType) {
			this.alveLinLayoutReference = new WeakReference<AlveLinLayout>(alveLinLayout);
			this.nextView = nextView;
			totalAdType = adType;
		}

		/**
		 * A width and height both non-zero override the layout params set by pushSubView with a
		 * centred box of that size.
		 */
		public ViewAdRunnable(AlveLinLayout alveLinLayout, ViewGroup nextView, int adType, int width, int height) {
			this(alveLinLayout, nextView, adType);
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				alveLinLayout.pushSubView(nextView, totalAdType);
				// Applied after pushSubView has added the view, so these params replace the ones
				// used when it was added.
				if (width != 0 && height != 0) {
					// 按适配器给定的尺寸居中显示
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					nextView.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * 向界面上添加上一阶段所获得的广告，并进行展示统计
	 * 
	 * @param subView
	 *            广告页面
	 */
	public void pushSubView(ViewGroup subView, int adType) {
		// A non-zero BaiduJsonAdapter.baiduImp triggers that adapter's ping before the new view is
		// shown.
		if (BaiduJsonAdapter.baiduImp != 0) {
			scheduler.schedule(new BaiduJsonAdapter.PingBaiduUrlRunnable(), 0, TimeUnit.SECONDS);
		}

		// Children are removed and added by ad type; for a view shown after the rotation timer
		// fires, the view is placed centred and the old one is cleared.
		RelativeLayout superView = superViewReference.get();
		if (superView == null) {
			return;
		}
		// For type 24 this method adds nothing; it only drops the oldest child once there are more
		// than two.
		if (24 == adType) {
			int count = superView.getChildCount();
			if (count > 2) {
				superView.removeViewAt(0);
			}

		} else if (29 == adType || 28 == adType || 21 == adType || 26 == adType || 37 == adType || 47 == adType || 50 == adType || 52 == adType || 53 == adType) {
			// For this group only the last child is kept; with 4 children the loop removes index 0
			// three times and leaves the fourth.
			int count = superView.getChildCount();
			if (count > 1) {
				for (int i = 0; i < count - 1; i++) {
					superView.removeViewAt(0);
				}
			}
		} else if (9 == adType || 27 == adType || 45 == adType || 48 == adType || 54 == adType || 33 == adType || 35 == adType || 30 == adType || 44 == adType || 40 == adType) {
			// For this group the slot is cleared and the view is added full width at the fixed,
			// density-scaled height.
			superView.removeAllViews();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			superView.addView(subView, params);
			subView.startAnimation(adAnimation); // 执行广告条切换效果
		} else {
			// Other types: a banner replaces everything and wraps its content height; a fullscreen
			// view is stacked on top of the existing children without clearing them.
			if (ad_type == AlveLinTargeting.PHONE_BANNER_AD) {
				superView.removeAllViews();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				superView.addView(subView, params);

				subView.startAnimation(adAnimation); // 执行广告条切换效果

			} else if (ad_type == AlveLinTargeting.FULLSCREEN_AD) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				superView.addView(subView, params);

				subView.startAnimation(adAnimation); // 执行广告条切换效果
			}
		}
		// Set even when no branch above added subView, so the counts below refer to this ration.
		activeRation = nextRation;

		// A new clickview makes the next click on this view count again; see countClick.
		clickview = subView.toString();
		// For this group only the listener's onReceiveAd is called and no impression is counted.
		if (9 == adType || 27 == adType || 45 == adType || 48 == adType || 54 == adType) {
			Log.d(AlveLinUtil.ALVELIN, "Added subview");
			if (alveLinListener != null) {
				alveLinListener.onReceiveAd();
			}
		} else if (44 == adType) {
			Log.d(AlveLinUtil.ALVELIN, "Added subview");

			// Type 44 sets baiduImp, so the next pushSubView sends that adapter's ping first.
			BaiduJsonAdapter.baiduImp = 1;
			countImpression();
		} else if (51 == adType) {
			Log.d(AlveLinUtil.ALVELIN, "Added subview");
			countImpression();
		} else {

			Log.d(AlveLinUtil.ALVELIN, "Added subview");
			countImpression();
		}

		// The close button is added after the ad view, so it is drawn above it; only banner slots
		// get one, and only when the configuration turns it on.
		if (extra.closeAdOn == 1 && AlveLinTargeting.PHONE_BANNER_AD == ad_type) {
			// 显示关闭广告按钮
			showCloseAdBtn(superView);
		}

	}

	/**
	 * 切换到轮换列表中的下一条广告
	 */
	public void rollover() {
		// Used when an adapter fails: the manager supplies the next ration and handleAd runs again
		// on the handler's thread.
		nextRation = alveLinManager.getRollover();
		handler.post(new HandleAdRunnable(this));

	}

	/**
	 * Posted to handler so handleAd runs on the thread that owns the views; the weak reference
	 * lets a collected layout skip it.
	 */
	private static class HandleAdRunnable implements Runnable {
		private WeakReference<AlveLinLayout> alveLinLayoutReference;

		public HandleAdRunnable(AlveLinLayout alveLinLayout) {
			this.alveLinLayoutReference = new WeakReference<AlveLinLayout>(alveLinLayout);
		}

		@Override
		public void run() {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				alveLinLayout.handleAd();
			}
		}
	}

	/**
	 * 执行广告请求次数的统计
	 */
	public void countRequest() {
		// The listener hears of every request, but a ping is sent only when nextRation is set.
		if (alveLinListener != null) {
			alveLinListener.onRequestAd();
		}

		// The flag columns at indexes 6 to 9 of the data array mark request, impression, click and
		// failure; here index 6 is 1.
		if (nextRation != null) {
			String url = String.format(AlveLinUtil.urlRequest, keyAlveLin, nextRation.nid, nextRation.type, alveLinManager.deviceIDHash, ad_type, nextRation.bf, countryCode);
			String rationInfo = String.format("Showing Request:\n nid: %s\n Type: %s", nextRation.nid, nextRation.type);
			Log.d(AlveLinUtil.ALVELIN, rationInfo);

			Object[] data = { keyAlveLin, nextRation.nid, nextRation.type, ad_type, nextRation.bf, countryCode, 1, 0, 0, 0 };
			scheduler.schedule(new PingUrlRunnable(url, data), 0, TimeUnit.SECONDS);

		}

	}

	/**
	 * A Timer thread separate from scheduler; it runs the delayed impression task.
	 */
	private final Timer countTimer = new Timer();
	/**
	 * The last impression task; onWindowFocusChanged marks it invalid when focus is lost before
	 * its delay passes.
	 */
	private SendCountTask sendImpCountTask;

	/**
	 * 执行广告显示的统计
	 */
	private void countImpression() {
		// The task runs 5,000 ms after the view appears; the immediate ping below is sent
		// separately on the scheduler thread.
		countTimer.schedule(sendImpCountTask = new SendCountTask("", SendCountTask.ACTION_COUNT_IMP, true), 5000);

		if (alveLinListener != null) {
			alveLinListener.onReceiveAd();
		}

		// A fullscreen view may be counted before pushSubView has copied nextRation, so the copy
		// is made here.
		if (getAdType() == AlveLinTargeting.FULLSCREEN_AD) {
			activeRation = nextRation;
		}

		if (activeRation != null) {
			String url = String.format(AlveLinUtil.urlImpression, keyAlveLin, activeRation.nid, activeRation.type, alveLinManager.deviceIDHash, ad_type, activeRation.bf, countryCode);
			String rationInfo = String.format("Showing Impression:\n nid: %s\n Type: %s", activeRation.nid, activeRation.type);
			Log.d(AlveLinUtil.ALVELIN, rationInfo);

			Object[] data = { keyAlveLin, activeRation.nid, activeRation.type, ad_type, activeRation.bf, countryCode, 0, 1, 0, 0 };
			scheduler.schedule(new PingUrlRunnable(url, data), 0, TimeUnit.SECONDS);
		}

	}

	/**
	 * Returns the static code shared by every layout, which the location task may have changed.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * 执行广告点击的统计
	 */
	public void countClick() {
		// onClickAd fires on every call; onRealClickAd and the ping happen only for the first
		// click on each pushed view.
		if (alveLinListener != null) {
			alveLinListener.onClickAd();
		}

		// As in countImpression, a fullscreen slot counts against nextRation.
		if (getAdType() == AlveLinTargeting.FULLSCREEN_AD) {
			activeRation = nextRation;
		}

		if (activeRation != null) {
			// The click counts only when clickflag differs from clickview, so each pushed view
			// gives at most one click.
			if (clickview.equals(clickflag)) {
				// 同一个广告 只统计一次
			} else {
				if (alveLinListener != null) {
					alveLinListener.onRealClickAd();
				}
				clickflag = clickview;

				// The format receives the constant 289 and an empty extra query, unlike
				// countExClick, which passes its own id, type and query.
				String url = String.format(AlveLinUtil.urlClick, keyAlveLin, 289, activeRation.nid, activeRation.type, alveLinManager.deviceIDHash, ad_type, activeRation.bf, countryCode, "");

				// c stays empty except for ration type 27, where the listed fields are joined and
				// passed through AlveLinUtil.convertToHex; PingUrlRunnable sends it as a header.
				String c = "";
				if (activeRation.type == 27) {
					// 类型27需传c参数
					c = countryCode + keyAlveLin + activeRation.nid + activeRation.type + ad_type + alveLinManager.deviceIDHash + "CHECK_SALT_PLACEHOLDER";

					c = AlveLinUtil.convertToHex(c);
				}

				String rationInfo = String.format("Showing Click:\n nid: %s\n Type: %s", activeRation.nid, activeRation.type);
				Log.d(AlveLinUtil.ALVELIN, rationInfo);

				Object[] data = { keyAlveLin, activeRation.nid, activeRation.type, ad_type, activeRation.bf, countryCode, 0, 0, 1, 0, c };
				scheduler.schedule(new PingUrlRunnable(url, data), 0, TimeUnit.SECONDS);
			}

		}

	}

	/**
	 * 执行无广告显示的统计
	 */
	private void countFailed() {
		if (alveLinListener != null) {
			alveLinListener.onFailedReceiveAd();
		}

		String url = String.format(AlveLinUtil.urlNull, keyAlveLin, AlveLinManager.lastRation.nid, AlveLinManager.lastRation.type, alveLinManager.deviceIDHash, ad_type, AlveLinManager.lastRation.bf, countryCode);
		String rationInfo = String.format("Showing impFailed:\n nid: %s\n Type: %s", AlveLinManager.lastRation.nid, AlveLinManager.lastRation.type);
		Log.d(AlveLinUtil.ALVELIN, rationInfo);

		Object[] data = { keyAlveLin, AlveLinManager.lastRation.nid, AlveLinManager.lastRation.type, ad_type, AlveLinManager.lastRation.bf, countryCode, 0, 0, 0, 1 };
		scheduler.schedule(new PingUrlRunnable(url, data), 0, TimeUnit.SECONDS);
	}

	/**
	 * 执行点击、下载、收藏等操作的计数
	 * 
	 * @param type
	 *            广告类型
	 * @param id
	 *            广告id
	 * @param clickNum
	 *            为1时按点击计数
	 * @param downloadNum
	 *            为1时按下载计数
	 * @param markNum
	 *            为1时按收藏计数
	 */
	public void countExClick(int type, String id, int clickNum, int downloadNum, int markNum) {
		// A click reached through an adapter's own controls; it shares the one-click-per-view rule
		// with countClick.
		String extraQuery = "";

		if (activeRation != null) {
			if (clickview.equals(clickflag)) {
				// 同一个广告 只统计一次
			} else {

				// Only the first flag set is used, in the order click, download, mark; with all
				// three 0 the query stays empty.
				if (clickNum == 1) {
					extraQuery = "";
				} else if (downloadNum == 1) {
					extraQuery = "&download=1";
				} else if (markNum == 1) {
					extraQuery = "&favorite=1";
				}

				// Updating clickflag here also stops a later countClick on the same view from
				// counting.
				clickflag = clickview;

				// The URL carries the id and type given to this method, while the data array below
				// records activeRation's nid and type.
				String url = String.format(AlveLinUtil.urlClick, keyAlveLin, 289, id, type, alveLinManager.deviceIDHash, ad_type, activeRation.bf, countryCode, extraQuery);
				String c = "";
				if (type == 27) {
					System.out.println("countExClick");
					// 类型27需传c参数
					c = countryCode + keyAlveLin + id + type + ad_type + alveLinManager.deviceIDHash + "CHECK_SALT_PLACEHOLDER";

					c = AlveLinUtil.convertToHex(c);
				}

				String rationInfo = String.format("Showing Click:\n nid: %s\n Type: %s", activeRation.nid, activeRation.type);
				Log.d(AlveLinUtil.ALVELIN, rationInfo);

				// data[10] carries c; PingUrlRunnable sends it as a header only when data[2],
				// activeRation's type, is 27.
				Object[] data = { keyAlveLin, activeRation.nid, activeRation.type, ad_type, activeRation.bf, countryCode, 0, 0, 1, 0, c };
				scheduler.schedule(new PingUrlRunnable(url, data), 0, TimeUnit.SECONDS);
			}

		}

	}

	/**
	 * Passes the dialog close event on to the listener, if one is set.
	 */
	public void closeDialog() {
		if (alveLinListener != null) {
			alveLinListener.onCloseMogoDialog();
		}

	}

	/**
	 * Never intercepts: it always returns false so the ad view under it still receives the touch,
	 * and it only watches ACTION_DOWN to report clicks.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// With the close button on, touches within 50 px of the right edge are left alone so the
		// close button gets them.
		if (alveLinLayout != null && alveLinLayout.extra != null && alveLinLayout.extra.closeAdOn == 1) {
			if (this.getWidth() - event.getX() < 50) {
				return false;
			}
		}

		// Only ACTION_DOWN is handled; a fullscreen slot with no active ration counts the click
		// directly here, since countClick copies nextRation in first.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (ad_type == AlveLinTargeting.FULLSCREEN_AD) {
				if (activeRation == null) {
					this.countClick();
					return false;
				}
			}
			Log.d(AlveLinUtil.ALVELIN, "Intercepted ACTION_DOWN event");
			// 点击广告
			if (activeRation != null) {
				try {
					AlveLinAdapter.onClickAdView();
				} catch (Throwable t) {
					Log.e(AlveLinUtil.ALVELIN, "onClick", t);
				}
			}
		}
		// Every path returns false, so events continue to the children.
		return false;

	}

	/**
	 * Built by setAnimation from extra.transition and started on each view pushSubView adds.
	 */
	private Animation adAnimation; // 广告切换动画

	/**
	 * Public and may be null; every callback checks for null first.
	 */
	public AlveLinListener alveLinListener;
	private String keyAlveLin;
	// 国家代码
	private static String countryCode;
	// 判断是否是模拟器
	private static boolean isEmulator = false;

	/**
	 * 获取该广告的展示类型
	 */
	public int getAdType() {
		return ad_type;
	}

	/**
	 * Runs on the scheduler thread; it refines the country code from the last known location and
	 * reloads the configuration when the country has changed. It holds a strong reference to the
	 * layout.
	 */
	private static class getAdByCountryCode implements Runnable {

		AlveLinLayout alveLinLayout;
		Context activity;
		String simCode;

		public getAdByCountryCode(AlveLinLayout alveLinLayout, Context activity, String countryCode) {
			this.alveLinLayout = alveLinLayout;
			this.activity = activity;
			simCode = countryCode;
		}

		@Override
		public void run() {

			try {
				LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// GPS无位置时改用网络定位
				if (location == null) {
					// A last known location is read from the GPS provider first and then from the
					// network provider; no new fix is requested.
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location != null) {
					Geocoder geocoder = new Geocoder(activity);
					// Asks for up to 5 addresses but uses only the first one's country code,
					// lowercased.
					List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);

					if (addressList != null && addressList.size() > 0) {
						// This writes the static countryCode shared by all layouts, even when it
						// matches simCode.
						countryCode = addressList.get(0).getCountryCode().toLowerCase();

						// 获取城市信息
						alveLinLayout.alveLinManager.getCityName(location.getLatitude(), location.getLongitude());
						// Only a country that differs from simCode, the code in use before,
						// triggers setLocation, the app-wide AlveLinTargeting update and a new
						// fetchConfig, after which extra is replaced.
						if (!countryCode.equals(simCode)) { // 获取的地理位置跟原来的不同
															// 重新获取配置信息
							alveLinLayout.alveLinManager.setLocation(countryCode);
							AlveLinTargeting.countryCode = countryCode;
							alveLinLayout.alveLinManager.fetchConfig("", "", "");
							alveLinLayout.extra = alveLinLayout.alveLinManager.getExtra();
						}
					} else {
						Log.e(AlveLinUtil.ALVELIN, "addressList is null or addressList.size() is 0");
					}

				} else {
					Log.w(AlveLinUtil.ALVELIN, "location is null");
					// 发送位置信息
					if (alveLinLayout.alveLinManager.ifGetInfo) {
						alveLinLayout.alveLinManager.sendLocationData(false);
					}
				}
			} catch (Exception e) {
				Log.w(AlveLinUtil.ALVELIN, "get countryCode failed");
				// 发送位置信息
				alveLinLayout.alveLinManager.sendLocationData(false);
			}
		}
	}

	/**
	 * 配置解析后由AlveLinManager调用
	 */
	public void setExtra(Extra extra) {
		// Replaces extra; later rotations and pushes read the new values for cycleTime, closeAdOn
		// and transition.
		this.extra = extra;
	}

	/**
	 * The listener receives request, receive, click, failure and dialog-close callbacks.
	 */
	public void setAlveLinListener(AlveLinListener listener) {
		alveLinListener = listener;
	}

	/**
	 * Runs on the scheduler thread when the 24 hour interval has passed and extra names a package;
	 * it asks the server for update details and hands a newer version to updateHandler.
	 */
	private class IfUpdate implements Runnable {

		@Override
		public void run() {
			try {
				// 广告自更新初始化
				String thisPackageName = activityContext.getPackageName();
				// Build.VERSION.SDK is a string, so it is parsed into an int to compare with
				// extra.SDKversion.
				int versionCode = activityContext.getPackageManager().getPackageInfo(thisPackageName, 0).versionCode;
				int SDKversion = Integer.parseInt(Build.VERSION.SDK);
				// Three checks in order: extra must name this app's package, the device SDK must
				// reach extra.SDKversion, and extra.version must be newer than the installed
				// versionCode; with an installed version 5 and extra.version 6 the server is
				// asked.
				if (alveLinLayout.extra.packageName.equalsIgnoreCase(thisPackageName) && SDKversion >= alveLinLayout.extra.SDKversion && alveLinLayout.extra.version > versionCode) {
					alveLinLayout.update = new Update();
					alveLinLayout.update.packageName = alveLinLayout.extra.packageName;
					alveLinLayout.update.versionCode = alveLinLayout.extra.version;

					// Unlike PingUrlRunnable, this client gets no timeouts.
					HttpClient httpClient = new DefaultHttpClient();
					String url = String.format(AlveLinUtil.urlUpdate, keyAlveLin);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					Log.d(AlveLinUtil.ALVELIN, httpResponse.getStatusLine().toString());
					HttpEntity httpEntity = httpResponse.getEntity();
					// A missing body or any status other than 200 ends the check quietly, after
					// the connection manager is shut down.
					if (httpEntity == null || httpResponse.getStatusLine().getStatusCode() != 200) {
						httpClient.getConnectionManager().shutdown();
						return;
					}
					InputStream inputStream = httpEntity.getContent();
					String responseString = convertStreamToString(inputStream);
					httpClient.getConnectionManager().shutdown();
					// convertStreamToString appends a newline to every line, so they are stripped
					// before comparing with "[]", which means no update.
					boolean empty = responseString.replace("\n", "").equals("[]");
					if (!empty) {
						parseUpdateJsonString(responseString);
					}
				}
			} catch (Exception e) {
				Log.w(AlveLinUtil.ALVELIN, "Caught ClientProtocolException in update()", e);
			}
		}
	}

	/**
	 * Reads line by line with an 8 KB buffer and appends "\n" after each line, so the result
	 * always ends with a newline; it returns null on a read or close error.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8 * 1024);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(AlveLinUtil.ALVELIN, "Caught IOException in convertStreamToString()", e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(AlveLinUtil.ALVELIN, "Caught IOException in convertStreamToString()", e);
				return null;
			}
		}
		// The stream is closed in the finally block, whether reading succeeded or not.
		return sb.toString();
	}

	/**
	 * The fields are read only when "package" is non-empty; a missing key makes getString throw,
	 * and the catch below logs it.
	 */
	private void parseUpdateJsonString(String responseString) {
		try {

			JSONObject json = new JSONObject(responseString);

			if (!TextUtils.isEmpty(json.getString("package"))) {

				// Proceeds only if verNum is at least the version recorded from extra; a server
				// version 4 against extra's 6 returns without a dialog.
				if (!(alveLinLayout.update.versionCode <= json.getInt("verNum"))) {
					return;
				}

				alveLinLayout.update.packageName = json.getString("package");
				alveLinLayout.update.versionCode = json.getInt("verNum");
				alveLinLayout.update.description = json.getString("des");
				alveLinLayout.update.download_url = json.getString("url");
				alveLinLayout.update.version = json.getString("verName");
				alveLinLayout.update.date = json.getString("date");

				// A missing app label leaves appName unset but still shows the dialog.
				try {
					PackageInfo info = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0);
					alveLinLayout.update.appName = info.applicationInfo.loadLabel(activityContext.getPackageManager()).toString();
				} catch (PackageManager.NameNotFoundException e) {
				}

				// The dialog has to be built on the handler's thread, so the parsed result is
				// passed on as a message.
				Message m = new Message();
				m.what = UPDATE_DOWN;
				updateHandler.sendMessage(m);
			}

		} catch (Exception e) {
			Log.e(AlveLinUtil.ALVELIN, "Caught JSONException in parseUpdateJsonString()", e);
		}
	}

	/**
	 * 广告更新执行类
	 */
	private Handler updateHandler = new Handler() {

		// Chinese text is used when countryCode is "cn" and English otherwise; startDownload is
		// kept in a field for the button's listener.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_DOWN:
				String verNameTit = "版本名称:";
				String verTimeTit = "发布时间:";
				String verDialogTit = "发现新版本应用";
				String downloadBtn = "立即更新";
				String holdOn = "以后再说";
				startDownload = "开始下载";
				// countryCode is set in InitRunnable before IfUpdate is queued, so it is never
				// null here.
				if (!countryCode.equalsIgnoreCase("cn")) {
					verNameTit = "Version:";
					verTimeTit = "Release Date:";
					verDialogTit = "New Version";
					downloadBtn = "Update";
					startDownload = "Downloading";
					holdOn = "Remind me later";
				}
				// The time is stored right after show, whichever button is chosen, so the dialog
				// comes back only after another 24 hours.
				try {
					// 定制对话框
					final String descriptionString = verNameTit + update.version + "\n" + verTimeTit + update.date + "\n\n" + update.description;
					// The dialog is built with activityContext, the activity of the last init.
					AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
					alert.setTitle(verDialogTit).setMessage(descriptionString).setPositiveButton(downloadBtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							Toast.makeText(activityContext, "\"" + update.appName + "\"" + startDownload, Toast.LENGTH_SHORT).show();

							Intent serviceIntent = new Intent(activityContext, UpdateService.class);
							serviceIntent.putExtra("mogo_title", update.appName);
							serviceIntent.putExtra("mogo_link", update.download_url);
							activityContext.startService(serviceIntent);

						}
					}).setNegativeButton(holdOn, null).show();

					// The same preferences file and key that InitRunnable reads before queueing
					// IfUpdate.
					SharedPreferences spf = activityContext.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spf.edit();
					editor.putLong("mogo_update_time", System.currentTimeMillis());
					editor.commit();
				} catch (Exception e) {
					Log.e(AlveLinUtil.ALVELIN, "Show Update Dialog", e);
				}
				break;

			}

			// Messages with any other code reach only the default handling.
			super.handleMessage(msg);
		}
	};

	/**
	 * Lets an adapter count an impression itself.
	 */
	public void countImpAd() {
		countImpression();
	}

	/**
	 * Sends one count URL on the scheduler thread; a non-200 reply or a network error stores the
	 * data array through insertData for later sending.
	 */
	private static class PingUrlRunnable implements Runnable {

		/**
		 * Used only in the log line; it stays "unknown" when the URL is 10 characters or shorter.
		 */
		private String type = "unknown";
		private String url;

		/**
		 * The array built here is replaced in the constructor; callers pass 10 elements, or 11 for
		 * clicks, with the ad type at index 2.
		 */
		private Object[] data = new Object[11];

		public PingUrlRunnable(String url, Object[] data) {
			this.url = url;
			this.data = data;
			if (this.url != null && this.url.length() > 10) {
				type = url.substring(7, 10);
			}

		}

		@Override
		public void run() {
			// Connect and read timeouts are each TIMEOUT_TIME, 30,000 ms, so a ping takes at most
			// about 30 s per stage.
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_TIME);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_TIME);
			HttpClient client = new DefaultHttpClient(params);
			HttpGet request = new HttpGet(url);

			// 类型27的广告需设定c请求头（只有点击计数带c）
			if (Integer.parseInt(data[2].toString()) == 27 && data.length > 10) {
				// Only click arrays have an 11th element, so the length check keeps request,
				// impression and failure pings from reading past the end.
				request.setHeader("c", data[10].toString());
			}
			try {
				// Status 200 is the only reply that counts as sent; anything else is stored
				// through insertData.
				HttpResponse response = client.execute(request);
				String rationInfo = String.format("Showing sendCount:\n type:%s \n Status:%s", type, response.getStatusLine().toString());
				Log.d(AlveLinUtil.ALVELIN, rationInfo);
				if (response.getStatusLine().getStatusCode() != 200) {
					insertData(data);
				}
			} catch (ClientProtocolException e) {
				insertData(data);
				Log.w(AlveLinUtil.ALVELIN, "Caught ClientProtocolException in PingUrlRunnable");
			} catch (IOException e) {
				insertData(data);
				Log.w(AlveLinUtil.ALVELIN, "Caught IOException in PingUrlRunnable");
			} finally {
				// Each ping makes its own client, and the finally block always shuts it down.
				client.getConnectionManager().shutdown();
			}

		}
	}

	/**
	 * 统计发送失败时备份统计数据
	 * 
	 * @param data
	 */
	private static synchronized void insertData(Object[] data) {
		// Static and synchronized, so rows from pings running at the same time are written one
		// after another; it uses the static activityContext.
		Log.d(AlveLinUtil.ALVELIN, "Data Backup");
		// Each row opens and closes its own DataBackup.
		DataBackup db = new DataBackup();
		db.open(activityContext);
		db.insertData(data);
		db.close();
	}

	/**
	 * 设置广告切换动画
	 */
	private void setAnimation() {
		// extra has to be set first; InitRunnable calls this only after checking it.
		AdAnimation adAnimation = new AdAnimation();
		int type = extra.transition;
		// Transition 8 picks at random: Math.random() * 4 falls in [0, 4), the cast gives 0 to 3,
		// and adding 3 gives a type from 3 to 6.
		if (type == 8) {
			type = (int) (Math.random() * 4) + 3;
		}
		// density is passed so AdAnimation can scale the movement to the screen.
		this.adAnimation = adAnimation.setAnimation(type, density);
	}

	/**
	 * 下载应用并统计下载点击
	 */
	public void downloadAPK(int type, String id, String downloadLink, String title) {
		// The download click is counted first; the flags 0, 1, 0 make countExClick add
		// "&download=1".
		countExClick(type, id, 0, 1, 0);
		// A null or empty link shows an error toast and starts no service, but the click has
		// already been counted.
		if (downloadLink != null && !downloadLink.equals("")) {
			Toast.makeText(activityContext, "\"" + title + "\"开始下载", Toast.LENGTH_SHORT).show();
			Intent serviceIntent = new Intent(activityContext, UpdateService.class);
			serviceIntent.putExtra("mogo_title", title);
			serviceIntent.putExtra("mogo_link", downloadLink);
			activityContext.startService(serviceIntent);
		} else {
			Toast.makeText(activityContext, "\"" + title + "\"下载地址存在异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loaded by InitRunnable, one of two bundled images chosen by AlveLinManager.pngSize.
	 */
	private Drawable adCloseBtnBg;

	/**
	 * 显示广告关闭按钮
	 */
	private void showCloseAdBtn(RelativeLayout superView) {
		// Called from pushSubView after the ad view is added, so the button sits above it.
		Button closeBtn = new Button(activityContext);

		// Square and as tall as the banner: 75 x 75 px at density 1.5.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);

		// Pinned to the right edge, which onInterceptTouchEvent leaves alone when closeAdOn is 1.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		closeBtn.setBackgroundDrawable(adCloseBtnBg);
		closeBtn.setText(countryCode.equalsIgnoreCase("cn") ? "关闭" : "Close");
		closeBtn.setTextColor(Color.WHITE);
		closeBtn.setPadding(0, 0, 0, 0);
		// The text is a quarter of the height: 18.75 px for a 75 px banner.
		closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4f);
		// Hides the whole slot with GONE; setVisibility then clears hasWindow, so the rotation
		// stops at its next step.
		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				superView.setVisibility(View.GONE);
			}
		});
		// The button is added like any child, so the next pushSubView that clears or trims
		// children removes it too.
		superView.addView(closeBtn, params);
	}
}
