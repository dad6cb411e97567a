/*
 * Base class for ad-network adapters, plus the static dispatcher that picks one adapter per
 * ration. handle(layout, ration) maps the ration type to a class name, loads that class by
 * reflection from this package, finishes whichever adapter was current, counts a request, and
 * hands control to the new adapter. Subclasses hold the layout only through a weak reference, so
 * every access must check for null. Clicks on the ad view reach the current adapter through
 * onClickAdView.
 */
package com.alvelin.adapters;

import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.lang.ref.WeakReference;

/**
 * 各广告平台适配器的基类
 */
public abstract class AlveLinAdapter {

	// 当前展示的适配器
	private static AlveLinAdapter currentAdapter;

	/**
	 * Weak, so an adapter that is still referenced does not keep the layout, and through it the
	 * activity, alive.
	 */
	protected final WeakReference<AlveLinLayout> alveLinLayoutReference;
	protected Ration ration;

	public AlveLinAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		this.alveLinLayoutReference = new WeakReference<AlveLinLayout>(alveLinLayout);
		this.ration = ration;
	}

	public abstract void handle();

	public abstract void finish();

	/**
	 * 点击广告时统计点击
	 */
	public void click() {
		// The default only counts the click; subclasses override it to also open the ad.
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout != null) {
			alveLinLayout.countClick();
		}
	}

	/**
	 * 按广告类型取适配器类名；按名字加载，宿主缺少某平台SDK时轮换到下一条
	 */
	private static String adapterClassName(int type) {
		// Several types share PublicCustomAdapter; any unlisted type returns null.
		switch (type) {
		case 1: return "GoogleAdMobAdsAdapter";
		case 6: return "MillennialAdapter";
		case 7: return "GreystripeAdapter";
		case 9: case 27: case 45: case 48: case 54: return "PublicCustomAdapter";
		case 20: return "ZestAdzAdapter";
		case 21: return "AdChinaAdapter";
		case 22: return "WiyunAdapter";
		case 23: return "WoobooAdapter";
		case 24: return "YoumiAdapter";
		case 25: return "CaseeSourceAdapter";
		case 26: return "SmartMADAdapter";
		case 28: return "AdTouchAdapter";
		case 29: return "DomobAdapter";
		case 30: return "VponCNAdapter";
		case 32: return "AirAdAdapter";
		case 33: return "AdwoAdapter";
		case 34: return "LSenseAdapter";
		case 35: return "SmaatoAdapter";
		case 36: return "AppMediaAdapter";
		case 37: return "WinAdAdapter";
		case 40: return "IZPAdAdapter";
		case 44: return "BaiduJsonAdapter";
		case 46: return "LmMobAdapter";
		case 47: return "ZhidianAdapter";
		case 50: return "FractalAdapter";
		case 51: return "SuizongAPIAdapter";
		case 53: return "MobWINAdapter";
		case 56: return "WeiQianAdapter";
		default: return null;
		}
	}

	public static void handle(AlveLinLayout alveLinLayout, Ration ration) throws Throwable {
		String name = adapterClassName(ration.type);
		AlveLinAdapter adapter;
		try {
			// A null name becomes a class literally named "null", which cannot exist, so unknown
			// types also take the rollover path; NoClassDefFoundError covers an adapter whose
			// network SDK is absent from the host.
			Class<?> adapterClass = Class.forName(AlveLinAdapter.class.getPackage().getName() + "." + name);
			adapter = (AlveLinAdapter) adapterClass.getConstructor(AlveLinLayout.class, Ration.class).newInstance(alveLinLayout, ration);
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			Log.w(AlveLinUtil.ALVELIN, "Unsupported ration type: " + ration.type);
			alveLinLayout.rollover();
			return;
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Exceptions thrown inside an adapter constructor are rethrown as themselves,
			// unwrapped from the reflection wrapper.
			throw e.getCause();
		}
		// The previous adapter is finished only once the new one exists, so a failed lookup leaves
		// the current adapter in place.
		if (currentAdapter != null) {
			currentAdapter.finish();
		}
		currentAdapter = adapter;
		// The request is counted before handle, which in the adapters shown only schedules the
		// actual fetch.
		alveLinLayout.countRequest();
		adapter.handle();
	}

	public static void onClickAdView() {
		if (currentAdapter != null) {
			currentAdapter.click();
		}
	}
}
