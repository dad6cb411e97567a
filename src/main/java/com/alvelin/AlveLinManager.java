/*
 * Loads an ad-network configuration for one app key and ad type, then decides which network entry
 * ("ration") to show next by a weighted random draw. The configuration comes from a static
 * in-memory table, from SharedPreferences, from a server reached over HTTP with failover across
 * four base URLs, or from a bundled asset file. Every successful parse rewrites the in-memory
 * table. All background network work runs on one scheduler thread, in the order it was submitted:
 * the config fetch, the upload of backed-up data, the device and location report, and reverse
 * geocoding. setLocation must run before any loading, because the country code picks the
 * preference key suffix and goes into every request URL.
 */
package com.alvelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.alvelin.obj.Extra;
import com.alvelin.obj.PublicCustom;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When an AlveLin is instantiated, it creates one of these and starts it to manage
 * the various ad network components.
 */
public class AlveLinManager {
	/**
	 * App key. It names the SharedPreferences file, starts every cache key, and goes into request
	 * URLs and the signed values.
	 */
	public String keyAlveLin;
	/**
	 * Replaced as a whole by parseRationsJson and stays null until a config has been parsed, so
	 * getRandomRation and resetRollover need a parsed config first.
	 */
	public List<Ration> rationsList;
	/**
	 * Set true after a fresh server config is parsed, or by searchURL once every base URL has
	 * failed.
	 */
	public boolean isGetInfo = false;
	/**
	 * Static, so shared by all managers: it stays true from the first location report until
	 * clear() runs.
	 */
	public static boolean isSendLocation = false;
	/**
	 * Static guard that keeps a second upload from starting while one is underway;
	 * SendDataRunnable resets it after every attempt.
	 */
	public static boolean isSendData = false;

	/**
	 * Milliseconds, used as both the connect timeout and the socket timeout of the config request.
	 */
	private static final int GETINFO_TIMEOUT_TIME = 10 * 1000;
	private static final int SENDDATA_TIMEOUT_TIME = 20 * 1000;

	/**
	 * Position in URL_INDEXARRAY of the base URL in use. searchURL and SearchURL advance it, and
	 * fetchConfig wraps it back to 0 once it runs past the end.
	 */
	private int URL_INDEX = 0;

	public void setURL_INDEX(int urlIndex) {
		URL_INDEX = urlIndex;
	}

	/**
	 * Static rotation of the base-URL indices 0..3, rebuilt by every constructor, so the most
	 * recently built manager's rotation applies to all of them.
	 */
	private static int [] URL_INDEXARRAY = new int[4];
	/**
	 * Static: 1, 2 or 3 when the shorter screen side is 240, 320 or 480 pixels, otherwise 0;
	 * parsePublicCustomJsonString uses it to pick image sizes.
	 */
	public static int pngSize = 0;
	private static String ipAddress;
	/**
	 * Static; stays "" until geocoding yields both a region and a locality. Only when non-empty is
	 * it appended as the area parameter.
	 */
	private static String cityName = "";
	/**
	 * Written by the getCityNameRunnable constructor. A value of exactly 0 on either axis counts
	 * as unset in getPublicCustom.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Set once the config server answers 200 with a body; reporting location data waits on it.
	 */
	public boolean ifGetInfo = false;
	/**
	 * Single worker thread, so fetches, uploads and reports queued here never run at the same time
	 * as each other.
	 */
	public final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	/**
	 * Cache key suffixes. A full key is keyAlveLin + adType + PREFS_STRING_COUNTRY + suffix; for
	 * example key "abc", adType 1 and "cn" give "abc1cnconfig".
	 */
	private static final String PREFS_STRING_TIMESTAMP = "timestamp";
	private static final String PREFS_STRING_COUNTRYCODE = "countryCode";
	private static final String PREFS_STRING_GETINFOTIME = "getInfoTime";
	private static final String PREFS_STRING_CONFIG = "config";
	private static final String PREFS_STRING_TEMPCONFIG = "tempConfig";
	/**
	 * Static and mutable: setLocation sets it to "cn" or "en" for every instance.
	 */
	private static String PREFS_STRING_COUNTRY = "cn";
	public static int testMode = 0;

	private Extra extra;
	/**
	 * Entry whose type matches extra.adFirst. It is kept out of rationsList, and getRation returns
	 * it every time while adFirst is non-zero.
	 */
	private Ration adFirstRation;

	private List<Ration> tempRationsList = new ArrayList<Ration>();
	/**
	 * parseRationsJson sums the weights here, but getRandomRation sets it to 100 before each draw,
	 * so the weights act as percentages.
	 */
	private double totalWeight = 0.0;

	private WeakReference<Context> contextReference;

	/**
	 * Static RAM cache. saveTempConfig clears it before writing, so it holds the config and
	 * country code of only one key, ad type and country at a time.
	 */
	public static Hashtable<String, String> tempConfig = new Hashtable<String, String>();

	public String deviceIDHash;

	/**
	 * 1800000 ms is 30 minutes, the age after which getConfigurationPriority treats the cached
	 * config as expired.
	 */
	private static long configExpireTimeout = 1800000;
	/**
	 * Fallback order walked by getRollover. It restarts from parseRationsJson or resetRollover;
	 * the improve-click draw replaces it with its reordered list.
	 */
	Iterator<Ration> rollovers;
	// 补余广告：没有配置项填充它，列表为空
	public List<Ration> fillRationsList = new ArrayList<Ration>();
	/**
	 * resetRollover recreates this iterator so that it walks the list as it stands at that moment.
	 */
	private Iterator<Ration> fillRollovers = fillRationsList.iterator();
	/**
	 * One-shot entry: getRation returns it once and then clears it.
	 */
	private Ration nextFillRation;
	/**
	 * Last entry chosen by the draw; getRollover skips the first following entry that has the same
	 * type.
	 */
	private Ration randomRation;
	public static Ration lastRation;

	private String currentCountryCode;
	private String networkType;
	private String operInfo;
	private String cpuInfo;
	private String memoryInfo;
	public String os;
	public String deviceName;
	private String screenSize;
	private String packageName;
	private String versionName;
	private int versionCode;

	private int adType;
	/**
	 * When true, a cached config is parsed at once and the server refresh runs in the background
	 * instead of blocking the caller.
	 */
	private boolean expressMode;
	public int width;
	public int height;// display width height

	/**
	 * Receives each newly parsed Extra.
	 */
	WeakReference<AlveLinLayout> alveLinLayoutReference;

	/**
	 * Needs a live context, which it uses without a null check. Reads the display size, picks a
	 * random rotation of the four base URLs, derives screenSize and pngSize, looks up the APN
	 * proxy when Wi‑Fi is off, and gathers package and device details for later requests.
	 */
	public AlveLinManager(WeakReference<Context> contextReference,
			String keyAlveLin, int type, boolean expressMode,
			WeakReference<AlveLinLayout> alveLinLayoutReference) {

		Log.i(AlveLinUtil.ALVELIN, "Creating alveLinManager...");
		// 调度线程空闲时自行结束，有新任务时再建，不再使用的manager不留线程
		scheduler.setKeepAliveTime(10, TimeUnit.SECONDS);
		scheduler.allowCoreThreadTimeOut(true);
		this.alveLinLayoutReference = alveLinLayoutReference;
		this.contextReference = contextReference;
		this.keyAlveLin = keyAlveLin;
		this.adType = type;
		this.expressMode = expressMode;

		WindowManager windowManager = (WindowManager) contextReference.get().getSystemService(Context.WINDOW_SERVICE);
		width = windowManager.getDefaultDisplay().getWidth();
		height = windowManager.getDefaultDisplay().getHeight();

		Random random = new Random();
		// nextDouble is below 1, so i is 0, 1 or 2 and index 3 never starts the rotation; for
		// example i = 2 gives {2, 3, 0, 1}.
		int i = (int) (random.nextDouble() * 3);
		URL_INDEXARRAY[0] = i;
		for (int j = 1; j < 4; j++) {
			i = i + 1;
			URL_INDEXARRAY[j] = i % 4;
		}
		AlveLinUtil.changeURL(testMode, URL_INDEXARRAY[0]);

		// The shorter side always comes first and decides pngSize; a 800x480 landscape display
		// gives "480*800" and pngSize 3.
		if (width > height) {
			screenSize = height + "*" + width;
			switch (height) {
			case 240:
				pngSize = 1;
				break;
			case 320:
				pngSize = 2;
				break;
			case 480:
				pngSize = 3;
				break;
			default:
				pngSize = 0;
			}
		} else {
			screenSize = width + "*" + height;
			switch (width) {
			case 240:
				pngSize = 1;
				break;
			case 320:
				pngSize = 2;
				break;
			case 480:
				pngSize = 3;
				break;
			default:
				pngSize = 0;
			}
		}

		WifiManager wm = (WifiManager) this.contextReference.get().getSystemService(Context.WIFI_SERVICE);

		HttpClient httpClient = new DefaultHttpClient();
		try{
		// Reads the proxy column of the preferred APN and puts it on this client at port 80. Any
		// exception here, such as a missing permission, is logged and construction continues.
		if (!wm.isWifiEnabled()) {
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor mCursor = this.contextReference.get().getContentResolver().query(uri, null, null, null, null);
			if (mCursor != null) {
				try {
					mCursor.moveToNext();
					String proxyStr = mCursor.getString(mCursor.getColumnIndex("proxy"));
					if (proxyStr != null && proxyStr.trim().length() > 0) {
						HttpHost proxy = new HttpHost(proxyStr, 80);
						httpClient.getParams().setParameter("http.route.default-proxy", proxy);
					}
				} finally {
					mCursor.close();
				}
			}
		}
		} catch (Exception e) {
			Log.i(AlveLinUtil.ALVELIN, "Not android.permission.ACCESS_WIFI_STATE.");
		}

		packageName = this.contextReference.get().getPackageName();

		try {
			// Spaces become %20 because versionName is placed into a URL; "1.0" is used when the
			// package can't be found.
			versionName = this.contextReference.get().getPackageManager().getPackageInfo(packageName, 0).versionName.replace(" ", "%20");
		} catch (PackageManager.NameNotFoundException e2) {
			versionName = "1.0";
		}
		try {
			versionCode = this.contextReference.get().getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e2) {
			versionCode = 1;
		}

		// If any lookup throws, the remaining fields stay null and later appear as "null" in
		// formatted URLs.
		try {
			networkType = GetUserInfo.getNetworkType(this.contextReference.get());
			operInfo = GetUserInfo.getOperators(this.contextReference.get());
			cpuInfo = GetUserInfo.GetCPUInfo();
			memoryInfo = GetUserInfo.getMemoryInfo(this.contextReference.get());
		} catch (Exception e) {
			Log.w("getPhoneInfo", e.toString());
		}

		deviceIDHash = GetUserInfo.getDeviceID(this.contextReference.get());
		os = URLEncoder.encode(android.os.Build.VERSION.RELEASE);
		deviceName = URLEncoder.encode(android.os.Build.MODEL);

		Log.d(AlveLinUtil.ALVELIN, "Hashed device ID is: " + deviceIDHash);
		Log.d(AlveLinUtil.ALVELIN, "AdsMOGO SDK Version : 1.2.0");
		Log.i(AlveLinUtil.ALVELIN, "Finished creating alveLinManager");
	}

	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}

	/**
	 * Null until a config has been parsed, or a default Extra if parsing failed.
	 */
	public Extra getExtra() {
		return extra;
	}

	/**
	 * Picks in this order: a pending fill entry once, then the ad-first entry when extra.adFirst
	 * is non-zero, then a weighted draw. extra must already be set, so a config has to be parsed
	 * first.
	 */
	public Ration getRation(Ration activeRation) {
		if (nextFillRation != null) {
			Ration ration = nextFillRation;
			nextFillRation = null;
			return ration;
		}

		if ((extra.adFirst != 0) && adFirstRation != null) {
			return adFirstRation;
		}
		return getRandomRation(activeRation);
	}

	/**
	 * Walks the entries adding up weights until the sum reaches a dart r in [0, 100). For weights
	 * 50, 30, 20 and r = 65, the sum is 50 and then 80, so the second entry wins. If the weights
	 * never reach r, the last entry is returned; an empty list gives null.
	 */
	private Ration getRandomRation(Ration activeRation) {
		Random random = new Random();
		double r;
		double s = 0;
		totalWeight = 100;

		// Improve-click draw: the active entry moves to the end and the dart range shrinks by its
		// weight. With weights A 40 and B 60 and A active, the list becomes [B, A] and r falls in
		// [0, 60), so B is picked. Whenever the weights total 100, the active entry can't be
		// picked.
		if ((activeRation != null) && extra.improveClick != 0) {

			double tempWeight = 0;
			tempRationsList.clear();
			boolean isAddTempRations = false;
			for (int i = 0; i < rationsList.size(); i++) {
				if (!rationsList.get(i).nid.equals(activeRation.nid)) {
					tempRationsList.add(rationsList.get(i));
				} else {
					// Takes the list's own instance, so its weight comes from the current config
					// and not from the caller's copy.
					activeRation = rationsList.get(i);
					isAddTempRations = true;
				}
			}
			if (isAddTempRations) {
				tempWeight = activeRation.weight;
				tempRationsList.add(activeRation);
			}
			r = random.nextDouble() * (totalWeight - tempWeight);
			// Fallback walking now follows the reordered list, with the active entry last.
			rollovers = tempRationsList.iterator();
			Log.d(AlveLinUtil.ALVELIN, "Dart is <" + r + "> of <" + totalWeight + ">");
			Iterator<Ration> it = tempRationsList.iterator();

			Ration ration = null;
			while (it.hasNext()) {
				ration = it.next();
				s += ration.weight;
				if (s >= r) {
					break;
				}
			}

			randomRation = ration;
			return ration;
		}
		r = random.nextDouble() * totalWeight;
		Log.d(AlveLinUtil.ALVELIN, "Dart is <" + r + "> of <" + totalWeight + ">");

		Iterator<Ration> it = rationsList.iterator();

		Ration ration = null;
		while (it.hasNext()) {
			ration = it.next();
			s += ration.weight;
			if (s >= r) {
				break;
			}
		}

		randomRation = ration;
		return ration;
	}

	/**
	 * Returns the next fallback entry, or null when the iterator is missing or exhausted. If that
	 * entry has the same type as the last drawn one, it is recorded in lastRation, skipped once,
	 * and the following entry is returned, or null if there is none.
	 */
	public Ration getRollover() {
		if (rollovers == null) {
			return null;
		}
		Ration ration = null;
		if (rollovers.hasNext()) {
			ration = rollovers.next();
			lastRation = ration;
			if (randomRation != null
					&& randomRation.type == ration.type) {
				if (rollovers.hasNext()) {
					ration = rollovers.next();
				} else {
					return null;
				}
			}
		}
		return ration;
	}

	/**
	 * Needs rationsList to be parsed already.
	 */
	public void resetRollover() {
		rollovers = rationsList.iterator();
		fillRollovers = fillRationsList.iterator();
	}

	/**
	 * 本轮的补余广告是否都已试过
	 */
	public boolean fillRListEmpty() {
		return !fillRollovers.hasNext();
	}

	/**
	 * 下次轮换时展示下一条未试过的补余广告
	 */
	public void resetFillRollover() {
		// next() throws NoSuchElementException when no entry is left, so callers check
		// fillRListEmpty first.
		nextFillRation = fillRollovers.next();
	}

	/**
	 * 优先使用缓存或离线配置，再在后台从服务器更新
	 */
	public void offlineConfigurationPriority() {
		Context context = contextReference.get();
		if (context == null) {
			return;
		}
		String prefix = keyAlveLin + adType + PREFS_STRING_COUNTRY;
		SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, 0);
		// Goes to the cache path when the RAM cache or a stored country code exists. Only
		// otherwise does it try the asset file, which is parsed and stored as a side effect; if
		// there is no asset, it still falls back to the cache path.
		if (tempConfig.containsKey(prefix + PREFS_STRING_TEMPCONFIG) || alveLinPrefs.contains(prefix + PREFS_STRING_COUNTRYCODE) || !readOfflineFile()) {
			getConfigurationPriority();
		} else {
			// Empty arguments mean that if this fetch fails there is no cached fallback, and the
			// failover in searchURL takes over.
			scheduler.schedule(new GetInfoRunnable("", "", ""), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * Blocking request. It builds one of several URLs according to the network type, appends city
	 * and coordinates when known, and parses the answer. Type 27 also sends a "c" header built by
	 * AlveLinUtil.convertToHex from the request parameters. Returns null on network failure, on a
	 * missing body, or on a parse failure.
	 */
	public PublicCustom getPublicCustom(String nid, int type, int bf) {

		HttpClient httpClient = new DefaultHttpClient();
		String url = "";
		String check = "";
		if (type == 45) {
			url = String.format(AlveLinUtil.urlExchange, this.keyAlveLin,
					this.adType, currentCountryCode, deviceIDHash, networkType);
		} else if (type == 27) {
			url = String.format(AlveLinUtil.urlMogo, this.keyAlveLin, nid,
					this.adType, currentCountryCode, deviceIDHash, networkType, bf);
			check = this.keyAlveLin + this.adType + currentCountryCode + "2"
					+ networkType + deviceIDHash + nid
					+ "YOUR_SIGNING_SECRET";
			check = AlveLinUtil.convertToHex(check);

		} else if(type == 48){
			url = String.format(AlveLinUtil.urlPremium, this.keyAlveLin, nid,
					deviceIDHash, this.adType, currentCountryCode, networkType);
		} else if (type == 54) {
			url = String.format(AlveLinUtil.urlRecommend, this.keyAlveLin, nid,
					deviceIDHash, this.adType, currentCountryCode, networkType);
		} else {
			url = String.format(AlveLinUtil.urlCustom, this.keyAlveLin, nid,
					deviceIDHash, currentCountryCode, this.adType);
		}

		if (!TextUtils.isEmpty(cityName)) {
			url += "&area=" + URLEncoder.encode(cityName);
		}
		if (latitude != 0 && longitude != 0) {
			url += "&ll=" + latitude + "," + longitude;
		}

		HttpGet httpGet = new HttpGet(url);
		if (type == 27) {
			httpGet.setHeader("c", check);
		}
		try {

			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d(AlveLinUtil.ALVELIN, httpResponse.getStatusLine().toString());
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				String jsonString = EntityUtils.toString(entity);
				return parsePublicCustomJsonString(jsonString);
			}
		} catch (ClientProtocolException e) {
			Log.e(AlveLinUtil.ALVELIN, "Caught ClientProtocolException in getAd()", e);
		} catch (IOException e) {
			Log.e(AlveLinUtil.ALVELIN, "Caught IOException in getAd()", e);
		}

		return null;
	}

	/**
	 * Chooses the config source. With no RAM cache it reads preferences; if those are empty too,
	 * it fetches synchronously with no fallback. With a cache, express mode parses it now and
	 * refreshes in the background, while normal mode fetches synchronously and passes the cache
	 * along as a fallback. A RAM cache younger than configExpireTimeout is simply parsed.
	 */
	public void getConfigurationPriority() {
		Context context = contextReference.get();
		if (context == null) {
			return;
		}

		String jsonString = tempConfig.get(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TEMPCONFIG);
		String countryCode = tempConfig.get(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_COUNTRYCODE);

		SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, 0);
		// -1 when absent, which makes any RAM cache count as expired.
		long timestamp = alveLinPrefs.getLong(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TIMESTAMP, -1);
		String getInfoTimestamp = alveLinPrefs.getString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_GETINFOTIME, "");
		if ((TextUtils.isEmpty(jsonString))	|| (TextUtils.isEmpty(countryCode))) {
			Log.v(AlveLinUtil.ALVELIN, "ram cache is null");
			jsonString = alveLinPrefs.getString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_CONFIG, "");
			countryCode = alveLinPrefs.getString(keyAlveLin+adType+PREFS_STRING_COUNTRY+PREFS_STRING_COUNTRYCODE,"");
			if ((TextUtils.isEmpty(jsonString)) || (TextUtils.isEmpty(countryCode))) {
				Log.v(AlveLinUtil.ALVELIN, "rom cache is null");
				fetchConfig("","","");
			} else {
				if (expressMode) {
					parseConfigurationString(jsonString,countryCode);
					scheduler.schedule(new GetInfoRunnable(getInfoTimestamp, jsonString, countryCode),
					        0, TimeUnit.SECONDS);
				} else {
					fetchConfig(getInfoTimestamp, jsonString, countryCode);
				}
			}
		} else {
			// With a save time T, the cache is reused up to T+1799999 ms, and from T+1800000
			// onward a refresh runs.
			if (System.currentTimeMillis() >= (timestamp + configExpireTimeout)) {
				if (expressMode) {
					parseConfigurationString(jsonString,countryCode);
					scheduler.schedule(new GetInfoRunnable(getInfoTimestamp, jsonString, countryCode),
					        0, TimeUnit.SECONDS);
				} else {
					fetchConfig(getInfoTimestamp, jsonString, countryCode);
				}
			} else {
				parseConfigurationString(jsonString,countryCode);
			}
		}
	}

	/**
	 * Carries the cached values onto the scheduler thread so that fetchConfig can fall back to
	 * them there.
	 */
	class GetInfoRunnable implements Runnable {
		String timestamp = "";
		String jsonString = "";
		String countryCode = "";
		public GetInfoRunnable(String timestamp, String json, String countryCodeStr) {
			this.timestamp = timestamp;
			this.jsonString = json;
			this.countryCode = countryCodeStr;
		}

		public void run() {

			fetchConfig(this.timestamp, this.jsonString, this.countryCode);

		}
	}

	/**
	 * Requests the config from the current base URL, sending the last server timestamp so the
	 * server can answer ["empty"] when nothing has changed. A 200 with a body queues the data
	 * upload, then stores and parses a new config. On failure it tries the next base URL,
	 * synchronously when there is no cache and on the scheduler when there is one.
	 */
	public void fetchConfig(String timestamp, String json,String countryCodeStr) {
		Context context = contextReference.get();
		if (context == null) {
			Log.w(AlveLinUtil.ALVELIN, "getInfo context is null");
			return;
		}
		Log.d(AlveLinUtil.ALVELIN, "getInfo <timestamp>" + timestamp + "<json>" + json + "<countryCodeStr>" + countryCodeStr);
		SharedPreferences alveLinPrefs = context.getSharedPreferences(this.keyAlveLin, 0);
		String jsonString = json;
		String countryCode = countryCodeStr;
		boolean getInfoSuccess = true;
		// Wraps a finished failover chain back to the first URL of the rotation before this
		// attempt.
		if (URL_INDEX >= URL_INDEXARRAY.length) {
			URL_INDEX = 0;
			AlveLinUtil.changeURL(testMode, URL_INDEXARRAY[URL_INDEX]);
		}
		// Maps the ad type to the server's code; phone banners and any unlisted type use 2.
		int adTypeInfo = 2;
		if (adType == AlveLinTargeting.PHONE_BANNER_AD) {
			adTypeInfo = 2;
		} else if (adType == AlveLinTargeting.APad_BIG_BANNER_AD || adType == AlveLinTargeting.APad_SMALL_BANNER_AD || adType == AlveLinTargeting.APad_RECTANGLE_AD || adType == AlveLinTargeting.APad_SKYSCRAPER_AD) {
			adTypeInfo = 8;
		} else if (adType == AlveLinTargeting.VIDEO_AD) {
			adTypeInfo = 32;
		} else if (adType == AlveLinTargeting.FULLSCREEN_AD) {
			adTypeInfo = 128;
		}

		String url = String.format(AlveLinUtil.urlConfig, this.keyAlveLin, 293,adTypeInfo, currentCountryCode);
		if (!TextUtils.isEmpty(timestamp)) {
			url += "&timestamp="+timestamp.replace(" ", "%20");
		}
		HttpGet httpGet = new HttpGet(url);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,GETINFO_TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, GETINFO_TIMEOUT_TIME);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		try {

			HttpResponse httpResponse = httpClient.execute(httpGet);

			String configInfo = String.format("Showing Config:\n Mogo_ID: %s\n CountryCode: %s", this.keyAlveLin, currentCountryCode);
			Log.d(AlveLinUtil.ALVELIN, configInfo);
			Log.d(AlveLinUtil.ALVELIN, httpResponse.getStatusLine().toString());

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					ifGetInfo = true;
					scheduler.schedule(SendDataRunnable, 0, TimeUnit.SECONDS);

					String jsonStr = EntityUtils.toString(entity);
					// Newlines are stripped before comparing, so "[\"empty\"]\n" also counts as
					// unchanged.
					boolean ifEmpty = jsonStr.replace("\n", "").equals("[\"empty\"]");
					Log.i(AlveLinUtil.ALVELIN, "json is empty " + ifEmpty);
					if (!ifEmpty) {
						jsonString = jsonStr;
						Log.d(AlveLinUtil.ALVELIN, "Prefs{" + keyAlveLin + "}: {\"" + PREFS_STRING_CONFIG + "\": \""
								+ jsonString + "\"" + "}");
						SharedPreferences.Editor editor = alveLinPrefs.edit();
						// Without a country code nothing is written and the commit is empty, but
						// the config is still parsed into the RAM cache.
						if (!TextUtils.isEmpty(jsonString) && !TextUtils.isEmpty(currentCountryCode)) {

							editor.putString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_CONFIG, jsonString);
							editor.putString(keyAlveLin + adType	+ PREFS_STRING_COUNTRY + PREFS_STRING_COUNTRYCODE, currentCountryCode);
							editor.putLong(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TIMESTAMP,System.currentTimeMillis());

						}
						editor.commit();

						parseConfigurationString(jsonString, currentCountryCode);
						isGetInfo = true;
					} else if (!TextUtils.isEmpty(jsonString) && !TextUtils.isEmpty(countryCode)
							&& !expressMode && URL_INDEX == 0) {
						parseConfigurationString(jsonString, countryCode);
					}
				} else {
					getInfoSuccess = false;
				}
			} else {
				getInfoSuccess = false;
			}
		} catch (Exception e) {
			Log.w(AlveLinUtil.ALVELIN, "Caught Exception in fetchConfig()", e);
			getInfoSuccess = false;
		}
		Log.i(AlveLinUtil.ALVELIN, "getInfoSuccess is " + getInfoSuccess);
		if (!getInfoSuccess) {
			if ((TextUtils.isEmpty(jsonString))	|| (TextUtils.isEmpty(countryCode))) {
				// Retries on the calling thread, so one call can make up to four requests in a
				// row.
				searchURL("", "", "");
			} else {

				if ((!expressMode) && (URL_INDEX == 0)) {
					parseConfigurationString(jsonString, countryCode);
				}
				// Passes the original arguments so that the retry can still fall back to the same
				// cache.
				scheduler.schedule(new SearchURL(timestamp, json, countryCodeStr),
				        0, TimeUnit.SECONDS);

			}
		}
	}

	private Runnable SendDataRunnable = new Runnable() {
		public void run() {
			// 与AlveLinLayout.insertData同一把锁：备份在上传成功后才清除，上传期间新备份的数据不会被一并清除
			synchronized (AlveLinLayout.class) {
			try {
				DataBackup db = new DataBackup();
				db.open(contextReference.get());

				String data = db.getDataList();
				db.close();

				// An empty backup or an upload already underway skips the send. The backup is
				// cleared only after a 200 response, so data is resent after a failure.
				if (!TextUtils.isEmpty(data) && !isSendData) {
					isSendData = true;
					// The signature is keyAlveLin plus the data plus a constant string, passed
					// through AlveLinUtil.convertToHex.
					String nid = keyAlveLin + data + "YOUR_SIGNING_SECRET";
					nid = AlveLinUtil.convertToHex(nid);

					HttpPost httpRequest = new HttpPost(AlveLinUtil.urlRecordData);
					HttpParams httpParameters = new BasicHttpParams();

					HttpConnectionParams.setConnectionTimeout(httpParameters,SENDDATA_TIMEOUT_TIME);

					HttpConnectionParams.setSoTimeout(httpParameters,SENDDATA_TIMEOUT_TIME);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("appid", keyAlveLin));
					params.add(new BasicNameValuePair("data", data));
					params.add(new BasicNameValuePair("nid", nid));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

					httpRequest.setEntity(entity);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						Log.d(AlveLinUtil.ALVELIN, "Data Backup Success");
						db.open(contextReference.get());
						if (db.clearData()) {
							Log.d(AlveLinUtil.ALVELIN, "Data Clear");
						}
						db.close();
					}

				}

			} catch (IOException e) {
				Log.e(AlveLinUtil.ALVELIN, "Caught IOException in Send Data", e);
			}
			isSendData = false;
			}
		}

	};

	/**
	 * Queues at most one report until clear() runs. The flag is set when the report is queued, so
	 * a failed report is not resent.
	 */
	public void sendLocationData(boolean location_on) {

		if (!isSendLocation) {
			scheduler.schedule(
					new sendLocationRunnable(location_on), 0,
					TimeUnit.SECONDS);
			isSendLocation = true;
		}

	}

	/**
	 * Sends device, package and network details; city and coordinates go as empty strings when
	 * location_on is false. The connection manager is shut down after the request.
	 */
	private class sendLocationRunnable implements Runnable {
		private boolean location_on;

		sendLocationRunnable(boolean location_on) {
			this.location_on = location_on;
		}

		public void run() {
			try {
				String lc = "";
				String ll = "";
				if (location_on) {
					lc = URLEncoder.encode(cityName);
					ll = latitude + "," + longitude;
				}

				String url = String.format(AlveLinUtil.urlAudience,
						keyAlveLin, deviceIDHash, "1.2.0", packageName, versionName, versionCode,
						networkType, operInfo, os, deviceName, screenSize,
						cpuInfo, memoryInfo, currentCountryCode, lc, ll);

				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				// Execute HTTP Get Request
				httpClient.execute(httpGet);
				httpClient.getConnectionManager().shutdown();

			} catch (Exception e) {
				Log.e(AlveLinUtil.ALVELIN, "Send Location Data Failed", e);
			}
		}

	}

	/**
	 * Coordinates are stored on the caller's thread when the runnable is built, so getPublicCustom
	 * can use them before geocoding finishes.
	 */
	public void getCityName(double latitude, double longitude) {
		scheduler.schedule(new getCityNameRunnable(latitude, longitude), 0,
				TimeUnit.SECONDS);
	}

	private class getCityNameRunnable implements Runnable {

		getCityNameRunnable(double lati, double longi) {
			latitude = lati;
			longitude = longi;

		}

		/**
		 * On a 200 response it stores the city and reports location once the config server has
		 * answered. Any exception makes it report without location instead.
		 */
		public void run() {
			try {
				String url = "http://maps.google.com/maps/api/geocode/json?latlng="
						+ latitude + "," + longitude + "&sensor=false&language=zh-cn";

				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				// Execute HTTP Get Request
				HttpResponse httpResponse = httpClient.execute(httpGet);

				HttpEntity entity = httpResponse.getEntity();

				if (entity != null && httpResponse.getStatusLine().getStatusCode() == 200) {
					String jsonString = EntityUtils.toString(entity);
					cityName = parseCityJsonString(jsonString);
					if (ifGetInfo) {
						sendLocationData(true);
					}
				}

			} catch (Exception e) {

				Log.w(AlveLinUtil.ALVELIN, "Caught IOException in getCityName");
				sendLocationData(false);
			}
		}
	}

	/**
	 * Uses only the first result and checks each component's first type. A region "X" and a
	 * locality "Y" give "X,Y". The result is "" if either one is missing or the JSON is malformed,
	 * including an empty results array.
	 */
	private String parseCityJsonString(String jsonString) {

		String city_name = "";
		String locality = "";
		String area = "";
		try {

			JSONObject json = new JSONObject(jsonString);
			JSONArray resultArray = json.getJSONArray("results");
			JSONObject address = resultArray.getJSONObject(0);
			JSONArray addressArray = address.getJSONArray("address_components");
			for (int i = 0; i < addressArray.length(); i++) {
				JSONObject addressObject = addressArray.getJSONObject(i);

				JSONArray typesArray = addressObject.getJSONArray("types");
				String types = typesArray.getString(0);

				if (types.equals("locality")) {
					locality = addressObject.getString("long_name");

				} else if (types.equals("administrative_area_level_1")) {
					area = addressObject.getString("long_name");

				}
			}

		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "Caught JSONException in parseCityJsonString()", e);
			return city_name;
		}
		if (!TextUtils.isEmpty(locality) && !TextUtils.isEmpty(area)) {
			city_name = area + "," + locality;
		}
		return city_name;
	}

	/**
	 * Background failover step: it advances to the next base URL and retries. After the fourth URL
	 * fails, it loads the asset file only when some cached value is missing; unlike searchURL, it
	 * leaves isGetInfo unchanged.
	 */
	class SearchURL implements Runnable {

		String timestamp = "";
		String json = "";
		String countryCodeStr = "";

		public SearchURL(String timestamp, String json, String countryCodeStr) {
			this.timestamp = timestamp;
			this.json = json;
			this.countryCodeStr = countryCodeStr;
		}

		public void run() {

			// From index 0 this moves to 1 and switches to URL_INDEXARRAY[1]; at index 3 it goes
			// to 4 and the chain stops.
			URL_INDEX = URL_INDEX + 1;
			if (URL_INDEX < 4) {
				AlveLinUtil.changeURL(testMode, URL_INDEXARRAY[URL_INDEX]);
				fetchConfig(timestamp, json, countryCodeStr);
			} else { // 所有域名都访问失败
				if ((TextUtils.isEmpty(timestamp))
						|| (TextUtils.isEmpty(json))
						|| (TextUtils.isEmpty(countryCodeStr))) {
					readOfflineFile();
				}
			}
		}
	}

	/**
	 * Synchronous failover step used when there is no cache. Once every URL has failed it marks
	 * isGetInfo so waiting code can proceed, then tries the asset file.
	 */
	private void searchURL(String timestamp, String json,String countryCodeStr) {
		URL_INDEX = URL_INDEX + 1;
		if (URL_INDEX < 4) {
			AlveLinUtil.changeURL(testMode, URL_INDEXARRAY[URL_INDEX]);

			fetchConfig(timestamp, json, countryCodeStr);
		} else { // 所有域名都访问失败
			isGetInfo = true;
			if ((TextUtils.isEmpty(timestamp)) || (TextUtils.isEmpty(json))
					|| (TextUtils.isEmpty(countryCodeStr))) {
				readOfflineFile();
			}
		}
	}

	/**
	 * Adds "\n" after every line, so non-empty output always ends with a newline. The stream is
	 * always closed, and a read or close failure returns null.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),8192);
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
		return sb.toString();
	}

	/**
	 * Writes the RAM cache before parsing, even when the JSON turns out to be invalid. On a parse
	 * failure, extra is set to a default Extra so that getRation still finds one.
	 */
	private void parseConfigurationString(String jsonString, String countryCodeStr) {
		saveTempConfig(jsonString);
		try {
			JSONObject json = new JSONObject(jsonString);
			parseExtraJson(json.getJSONObject("extra"));
			parseRationsJson(json.getJSONArray("rations"), countryCodeStr);

		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "Unable to parse response from JSON. This may or may not be fatal.", e);
			this.extra = new Extra();
		} catch (NullPointerException e) {
			Log.e(AlveLinUtil.ALVELIN, "Unable to parse response from JSON. This may or may not be fatal.", e);
			this.extra = new Extra();
		}
	}

	/**
	 * The four integer fields near the top are required; if one is missing, the Extra built so far
	 * is still installed and passed to the layout. Optional fields fall back to defaults. Each
	 * parse stores the server timestamp and the current time, so parsing a cached config also
	 * restarts the 30-minute expiry.
	 */
	private void parseExtraJson(JSONObject json) {
		Extra extra = new Extra();

		try {
			extra.cycleTime = json.getInt("cycle_time");
			extra.locationOn = json.getInt("location_on");
			extra.transition = json.getInt("transition");
			extra.improveClick = json.getInt("improve_click");
			try {
				extra.closeAdOn = json.getInt("closead_on");
			} catch (Exception e) {
				extra.closeAdOn = 0;
			}

			// Reports once without location when the config turns location off and the server has
			// been reached.
			if (ifGetInfo && extra.locationOn == 0) {
				sendLocationData(false);
			}
			try {
				extra.adFirst = json.getInt("adf");
			} catch (Exception e) {
				extra.adFirst = 0;

			}
			try {
				extra.timestamp = json.getString("timestamp");
			} catch (Exception e) {
				extra.timestamp = "";

			}
			try {
				// A non-numeric version makes Integer.valueOf throw, which is caught and gives -1.
				if (TextUtils.isEmpty(json.getString("version"))) {
					extra.version = -1;
				} else {
					extra.version = Integer.valueOf(json.getString("version"));
				}

			} catch (Exception e) {
				extra.version = -1;
			}

			try {
				if (TextUtils.isEmpty(json.getString("sdkver"))) {
					extra.SDKversion = 0;
				} else {
					extra.SDKversion = Integer.valueOf(json
							.getString("sdkver"));
				}
			} catch (Exception e) {
				extra.SDKversion = 0;
			}
			try {
				extra.packageName = json.getString("package");
			} catch (Exception e) {
				extra.packageName = "";

			}

			Context context = contextReference.get();
			SharedPreferences alveLinPrefs = context.getSharedPreferences(this.keyAlveLin, 0);
			SharedPreferences.Editor editor = alveLinPrefs.edit();
			editor.putString(keyAlveLin+adType+PREFS_STRING_COUNTRY+PREFS_STRING_GETINFOTIME, extra.timestamp);
			editor.putLong(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TIMESTAMP, System.currentTimeMillis());
			editor.commit();

			JSONObject backgroundColor = json.getJSONObject("background_color_rgb");
			extra.bgRed = backgroundColor.getInt("red");
			extra.bgGreen = backgroundColor.getInt("green");
			extra.bgBlue = backgroundColor.getInt("blue");
			// The alpha is scaled by 255, so 1 becomes fully opaque (255) and 0 becomes
			// transparent.
			extra.bgAlpha = (backgroundColor.getInt("alpha")) * 255;

			JSONObject textColor = json.getJSONObject("text_color_rgb");
			extra.fgRed = textColor.getInt("red");
			extra.fgGreen = textColor.getInt("green");
			extra.fgBlue = textColor.getInt("blue");
			extra.fgAlpha = (textColor.getInt("alpha")) * 255;

		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "Exception in parsing config.extra JSON. This may or may not be fatal.", e);
		}
		this.extra = extra;

		if (this.alveLinLayoutReference != null) {
			AlveLinLayout alveLinLayout = this.alveLinLayoutReference.get();

			if (alveLinLayout != null) {
				alveLinLayout.setExtra(extra);
			}
		}

	}

	/**
	 * Must run after parseExtraJson because it reads extra.adFirst. An entry whose type matches
	 * adFirst becomes adFirstRation, and a later match overwrites an earlier one; this happens
	 * only when there is more than one entry, and such an entry adds nothing to totalWeight. Type
	 * 8 keeps siteID in key and publisherID in key2.
	 */
	private void parseRationsJson(JSONArray json, String countryCode) {
		List<Ration> rationsList = new ArrayList<Ration>();
		totalWeight = 0;

		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonRation = json.getJSONObject(i);
				if (jsonRation == null) {
					continue;
				}
				if ((extra.adFirst == jsonRation.getInt("type"))&& json.length()>1) {
					adFirstRation = new Ration();
					adFirstRation.nid = jsonRation.getString("nid");
					adFirstRation.type = jsonRation.getInt("type");
					adFirstRation.name = jsonRation.getString("nname");
					adFirstRation.weight = jsonRation.getInt("weight");
					adFirstRation.priority = jsonRation.getInt("priority");
					adFirstRation.bf = 0;
					adFirstRation.countryCode = countryCode;

					adFirstRation.testmodel = jsonRation.getInt("testmodel") != 0;

					switch (adFirstRation.type) {
					case 8: {
						JSONObject keyObj = jsonRation.getJSONObject("key");
						adFirstRation.key = keyObj.getString("siteID");
						adFirstRation.key2 = keyObj.getString("publisherID");
						break;
					}
					default:
						adFirstRation.key = jsonRation.getString("key");
						break;
					}
				} else {
					Ration ration = new Ration();
					ration.nid = jsonRation.getString("nid");
					ration.type = jsonRation.getInt("type");
					ration.name = jsonRation.getString("nname");
					ration.weight = jsonRation.getInt("weight");
					ration.priority = jsonRation.getInt("priority");
					ration.countryCode = countryCode;

					ration.bf = 0;
					ration.testmodel = jsonRation.getInt("testmodel") != 0;

					switch (ration.type) {

					case 8:

						JSONObject keyObj = jsonRation.getJSONObject("key");
						ration.key = keyObj.getString("siteID");
						ration.key2 = keyObj.getString("publisherID");

						break;
					default:

						ration.key = jsonRation.getString("key");
						break;

					}
					totalWeight += ration.weight;
					rationsList.add(ration);
				}
			}
		} catch (JSONException e) {
			// Parsing stops at the bad entry; the entries parsed before it are kept.
			Log.e(AlveLinUtil.ALVELIN, "JSONException in parsing config.rations JSON. This may or may not be fatal.", e);
		}
		// Sorted by Ration's natural ordering, which sets the fallback order for getRollover.
		Collections.sort(rationsList);

		this.rationsList = rationsList;
		rollovers = this.rationsList.iterator();
	}

	/**
	 * Returns null on any error, so imageUrlList can be null.
	 */
	private List<String> parseImageJson(JSONArray json) {
		List<String> imageList = new ArrayList<String>();

		try {
			for (int i = 0; i < json.length(); i++) {
				String imageURL = json.getString(i);

				if (imageURL == null) {
					continue;
				}

				imageList.add(imageURL);
			}

		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "JSONException in parsing image JSON. This may or may not be fatal.", e);
			return null;
		}

		return imageList;
	}

	/**
	 * Any missing required field returns null. Sizes then follow pngSize: at 240 or 320 the 76x76
	 * icon becomes 38x38; at 480 a non-empty img_url1 replaces the image, the icon becomes 60x60,
	 * and gallery images go from 104x156 to 208x312. The banner image is downloaded synchronously
	 * unless the type is 6 or 7, and the icon only when linkType is 2.
	 */
	private PublicCustom parsePublicCustomJsonString(String jsonString) {

		PublicCustom publicCustom = new PublicCustom();
		try {
			JSONObject json = new JSONObject(jsonString);
			publicCustom.type = json.getInt("ad_type");
			publicCustom.cid = json.getString("cid");
			publicCustom.imageLink = json.getString("img_url");
			publicCustom.iconLink = json.getString("AppIcon");
			publicCustom.appName = json.getString("AppName");
			publicCustom.link = json.getString("redirect_url");
			publicCustom.appDes = json.getString("AppDes");
			publicCustom.adText = json.getString("ad_text");
			publicCustom.linkType = json.getInt("link_type");
			publicCustom.launchType = json.getInt("launch_type");
			publicCustom.imageUrlList = parseImageJson(json.getJSONArray("AppImage"));

			publicCustom.al = json.getInt("al");
			publicCustom.pn = json.getString("pn");

			switch (pngSize) {
			case 1:// shorter screen side 240
				publicCustom.iconLink = publicCustom.iconLink.replace("76x76",
						"38x38");
				break;
			case 2:// shorter screen side 320
				publicCustom.iconLink = publicCustom.iconLink.replace("76x76",
						"38x38");
				break;
			case 3:// shorter screen side 480

				if (!json.getString("img_url1").equals("")) {
					publicCustom.imageLink = json.getString("img_url1");
				}

				publicCustom.iconLink = publicCustom.iconLink.replace("76x76",
						"60x60");

				for (int i = 0; i < publicCustom.imageUrlList.size(); i++) {
					publicCustom.imageUrlList.set(i,
							publicCustom.imageUrlList.get(i).replace(
									"104x156", "208x312"));
				}

				break;
			default:
				break;

			}

			if (publicCustom.type != 6 && publicCustom.type != 7
					&& publicCustom.imageLink != null
					&& !publicCustom.imageLink.equals("")) {

				publicCustom.image = fetchImage(publicCustom.imageLink);
			}

			if (publicCustom.linkType == 2) {
				publicCustom.appIcon = fetchImage(publicCustom.iconLink);
			}

		} catch (JSONException e) {
			Log.w(AlveLinUtil.ALVELIN, "parsePublicCustomJson Exception or not have ads");
			return null;
		}

		return publicCustom;
	}

	/**
	 * Blocking download; returns null on any failure.
	 */
	public Drawable fetchImage(String urlString) {
		try {
			URL url = new URL(urlString);
			InputStream is = (InputStream) url.getContent();
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			return d;
		} catch (Exception e) {
			Log.w(AlveLinUtil.ALVELIN, "Unable to fetchImage() and imgUrl-->"	+ urlString, e);
			return null;
		}
	}

	/**
	 * A case-insensitive "cn" selects "cn"; every other code selects "en". A null code throws
	 * NullPointerException.
	 */
	public void setLocation(String countryCode) {
		currentCountryCode = countryCode;
		if (!currentCountryCode.equalsIgnoreCase("cn")) {
		    PREFS_STRING_COUNTRY = "en";
		} else {
		    PREFS_STRING_COUNTRY = "cn";
		}
	}

	/**
	 * Returns true once the asset file opens, even if its content then fails to parse.
	 */
	private boolean readOfflineFile() {
		try {
			Log.v(AlveLinUtil.ALVELIN, "readOfflineFile");
			InputStream is = contextReference.get().getAssets().open(keyAlveLin + ".config");
			String jsonString = convertStreamToString(is);
			parseOfflineConfigurationString(jsonString);
			return true;
		} catch (IOException e) {
			Log.v(AlveLinUtil.ALVELIN, "No Offline File");
			return false;
		}
	}

	/**
	 * Picks the fullscreen or banner section for the country and stores it under the config key
	 * only. The country code goes only into the RAM cache, and parseExtraJson then writes the
	 * timestamps.
	 */
	private void parseOfflineConfigurationString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			if (adType == AlveLinTargeting.FULLSCREEN_AD) {
				if (currentCountryCode.equalsIgnoreCase("cn")) {
					json = json.getJSONObject("fullscreen_cn");
				} else {
					json = json.getJSONObject("fullscreen_en");
				}

			} else {
				if (currentCountryCode.equalsIgnoreCase("cn")) {
					json = json.getJSONObject("banner_cn");

				} else {
					json = json.getJSONObject("banner_en");
				}

			}
			SharedPreferences alveLinPrefs = contextReference.get().getSharedPreferences(keyAlveLin, 0);
			SharedPreferences.Editor editor = alveLinPrefs.edit();
			editor.putString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_CONFIG, json.toString());
			saveTempConfig(json.toString());
			editor.commit();

			parseExtraJson(json.getJSONObject("extra"));
			parseRationsJson(json.getJSONArray("rations"), currentCountryCode);
		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "Unable to parse response from JSON. This may or may not be fatal.", e);
			this.extra = new Extra();
		} catch (NullPointerException e) {
			Log.e(AlveLinUtil.ALVELIN, "Unable to parse response from JSON. This may or may not be fatal.", e);
			this.extra = new Extra();
		}
	}
	/**
	 * Hashtable rejects null values, so setLocation must have set currentCountryCode first, or put
	 * throws NullPointerException to the parser's caller.
	 */
	private void saveTempConfig(String jsonString) {
		tempConfig.clear();
		tempConfig.put(keyAlveLin + adType + PREFS_STRING_COUNTRY+ PREFS_STRING_TEMPCONFIG, jsonString);
		tempConfig.put(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_COUNTRYCODE, currentCountryCode);
	}

	/**
	 * Resets shared static state, so the next load skips the RAM cache and a location report can
	 * be sent again.
	 */
	public static void clear() {
		Log.d(AlveLinUtil.ALVELIN, "Is Cleaning");
		AlveLinTargeting.countryCode = "";
		isSendLocation = false;
		tempConfig.clear();

	}

	private boolean matchStr(String regex, String str) {
		return Pattern.compile(regex).matcher(str).matches();
	}

	public String getIpAddress() {
		String ALLOWABLE_IP_REGEX = "\\d+\\.\\d+\\.\\d+\\.\\d+";
		if (!(ipAddress == null || ipAddress.equals(""))
				&& matchStr(ALLOWABLE_IP_REGEX, ipAddress)) {
			return ipAddress;
		}
		ipAddress = getLocalIPAddress();

		ALLOWABLE_IP_REGEX = "(127[.]0[.]0[.]1)|(localhost)|(10[.]\\d{1,3}[.]\\d{1,3}[.]\\d{1,3})|(172[.]((1[6-9])|(2\\d)|(3[01]))[.]\\d{1,3}[.]\\d{1,3})|(192[.]168[.]\\d{1,3}[.]\\d{1,3})";
		if (!matchStr(ALLOWABLE_IP_REGEX, ipAddress)) {
			return ipAddress;
		}

		try {
			HttpGet httpGet = new HttpGet(AlveLinUtil.urlGetIp);

			HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				ipAddress = EntityUtils
						.toString(httpResponse.getEntity(), "utf-8");
			}
		} catch (Exception ex) {
			Log.e(AlveLinUtil.ALVELIN, "INMOBI get IP Exception", ex);
		}
		return ipAddress;
	}

	/**
	 * Returns the first non-loopback address of any interface, which may be IPv6, or "" when there
	 * is none or listing fails.
	 */
	private static String getLocalIPAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
				while (enumIPAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIPAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("Error", ex.toString());
		}
		return "";
	}

}
