/*
 * Keeps process-wide helpers: the last screen density read, the comma-separated server list and
 * the request URL templates built from that list. The static block builds every template from the
 * first server before anything reads them. changeURL rebuilds all of them at once, so editing
 * servers has no effect until changeURL runs. Each template is a String.format pattern whose %s
 * slots callers fill in the order written.
 */
package com.alvelin.util;

import android.app.Activity;

import com.alvelin.encryption.MD5;

public class AlveLinUtil {

	public static final String ALVELIN = "AlveLin SDK";

	// 屏幕密度，getDensity时保存
	public static double density = 1.0;

	/**
	 * 广告服务器地址，逗号分隔，changeURL按序号轮换；系统属性alvelin.server可改
	 */
	public static String servers = System.getProperty("alvelin.server", "http://localhost");

	public static String urlConfig;
	public static String urlRequest;
	public static String urlImpression;
	public static String urlNull;
	public static String urlClick;
	public static String urlCustom;
	public static String urlExchange;
	public static String urlMogo;
	public static String urlPremium;
	public static String urlRecommend;
	public static String urlAudience;
	public static String urlUpdate;
	public static String urlRecordData;
	public static String urlGetIp;
	public static String urlBaiduImp;
	public static String urlActivation;

	static {
		changeURL(0, 0);
	}

	public static double getDensity(Activity activity) {
		density = activity.getResources().getDisplayMetrics().density;
		return density;
	}

	/**
	 * Rounds half up for non-negative values: 33 dip at density 1.5 is 49.5 + 0.5 = 50.0, which
	 * the cast makes 50.
	 */
	public static int convertToScreenPixels(double dip, double density) {
		return (int) (dip * density + 0.5);
	}

	/**
	 * Despite the name, returns the MD5 digest of text in hex, or an empty string when hashing
	 * fails.
	 */
	public static String convertToHex(String text) {
		return MD5.MD5Encode(text);
	}

	/**
	 * 切换到第index个服务器地址；testMode为1时使用测试路径
	 */
	public static void changeURL(int testMode, int index) {
		String[] hosts = servers.split(",");
		// The index wraps: with servers "a,b" and index 3, 3 % 2 picks "b". trim drops spaces
		// after commas, testMode 1 appends /test, and a negative index gives a negative remainder
		// and fails.
		String base = hosts[index % hosts.length].trim() + (testMode == 1 ? "/test" : "");
		// Shared query for the request, impression and blank counts, so those three always take
		// the same seven arguments.
		String count = "?appid=%s&nid=%s&type=%s&uuid=%s&adtype=%s&bf=%s&country=%s";
		urlConfig = base + "/config?appid=%s&ver=%s&client=%s&country=%s";
		urlRequest = base + "/count/request" + count;
		urlImpression = base + "/count/impression" + count;
		urlNull = base + "/count/blank" + count;
		urlClick = base + "/count/click?appid=%s&ver=%s&nid=%s&type=%s&uuid=%s&adtype=%s&bf=%s&country=%s%s";
		urlCustom = base + "/custom?appid=%s&nid=%s&uuid=%s&country=%s&adtype=%s";
		urlExchange = base + "/exchange?appid=%s&adtype=%s&country=%s&uuid=%s&net=%s";
		urlMogo = base + "/house?appid=%s&nid=%s&adtype=%s&country=%s&uuid=%s&net=%s&bf=%s";
		urlPremium = base + "/premium?appid=%s&nid=%s&uuid=%s&adtype=%s&country=%s&net=%s";
		urlRecommend = base + "/recommend?appid=%s&nid=%s&uuid=%s&adtype=%s&country=%s&net=%s";
		urlAudience = base + "/audience?appid=%s&uuid=%s&ver=%s&pn=%s&vn=%s&vc=%s&net=%s&op=%s&os=%s&dn=%s&ss=%s%s&mem=%s&country=%s&lc=%s&ll=%s";
		urlUpdate = base + "/update?appid=%s";
		urlRecordData = base + "/record";
		urlGetIp = base + "/ip";
		urlBaiduImp = base + "/count/baidu?appid=%s&nid=%s";
		urlActivation = base + "/count/active?appid=%s&cid=%s&uuid=%s&country=%s&adtype=%s&type=%s&actype=%s";
	}
}
