/*
 * Fetches an HTML banner from the Suizong HTTP API on a background scheduler and shows it in a
 * WebView. handle records the density and the 50-unit pixel height, then schedules
 * FetchSuizongADRunnable, which runs requestSuizongAD. In that method a signed "request" call
 * fills the shared SuizongAD with the ad's id and metadata, a "getbody" call appends its HTML, and
 * an impressions report starts on its own thread. Only while status stays "1" is displaySuizongAD
 * posted to the layout handler for the main thread; any other outcome rolls over. Every call goes
 * through httpRequest, which opens the static url field, so each step sets url just before calling
 * it.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinWebView;
import com.alvelin.encryption.MD5;
import com.alvelin.encryption.SHA1;
import com.alvelin.obj.Ration;
import com.alvelin.obj.SuizongAD;
import com.alvelin.util.AlveLinUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class SuizongAPIAdapter extends AlveLinAdapter {
	static final String API = "http://api.suizong.com/mobile/";
	/**
	 * Static and shared by every instance: each step assigns the endpoint here, and
	 * createConnection opens whatever it holds at that moment.
	 */
	private static String url = "";
	private String serial_key = "YOUR_SUIZONG_SERIAL_KEY";
	private SuizongAD suizongAD;
	/**
	 * Screen density from AlveLinUtil, captured in handle; it is sent as the density header and
	 * used to compute px50, the banner height in pixels.
	 */
	private double density;
	private double px50;
	/**
	 * Set by handle and used directly by click, without going back through the weak reference.
	 */
	private AlveLinLayout alveLinLayout;

	public SuizongAPIAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// A fresh SuizongAD for each handle, so ad fields from an earlier rotation are not reused.
		suizongAD = new SuizongAD();
		density = AlveLinUtil.density;
		px50 = AlveLinUtil.convertToScreenPixels(50, density);
		// With zero delay, the network work runs at once on the layout's scheduler thread instead
		// of the calling thread.
		alveLinLayout.scheduler.schedule(new FetchSuizongADRunnable(this,
				ration), 0, TimeUnit.SECONDS);
	}

	/**
	 * Display the SuizongAD banner.
	 */
	public void displaySuizongAD() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		Activity activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		Log.d(AlveLinUtil.ALVELIN, "Serving SuizongAD type: banner");
		// Views are created and attached here because this runs from DisplaySuizongADRunnable,
		// which was posted to the layout handler.
		WebView bannerView = new WebView(activity);
		RelativeLayout.LayoutParams bannerViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int) px50);
		alveLinLayout.addView(bannerView, bannerViewParams);
		bannerView.getSettings().setJavaScriptEnabled(true);
		// The HTML is the body gathered by the getbody step; using the API address as the base
		// lets relative links in it resolve against that host.
		bannerView.loadDataWithBaseURL("http://api.suizong.com/mobile",
				suizongAD.data, "text/html", "UTF-8", null);
		bannerView.setScrollBarStyle(0x02000000);
		// Link taps go through webViewClient, so they open in AlveLinWebView instead of inside the
		// banner.
		bannerView.setWebViewClient(new webViewClient());
		alveLinLayout.pushSubView(bannerView, Gravity.TOP | Gravity.LEFT);
		alveLinLayout.alveLinManager.resetRollover();
		alveLinLayout.rotateThreadedDelayed();
	}

	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				Log.d(AlveLinUtil.ALVELIN, "Suizong click error alveLinLayout is null");
			} else {
				Context context = alveLinLayout.activityReference.get();
				Intent intent = new Intent(context, AlveLinWebView.class);
				Bundle b = new Bundle();
				b.putString("link", url);
				intent.putExtras(b);
				context.startActivity(intent);
			}

			return true;
		}
	}

	private class FetchSuizongADRunnable implements Runnable {
		private SuizongAPIAdapter suizongADAdapter;
		private Ration ration;

		public FetchSuizongADRunnable(SuizongAPIAdapter suizongADAdapter,
				Ration ration) {
			this.suizongADAdapter = suizongADAdapter;
			this.ration = ration;
		}

		@Override
		public void run() {
			AlveLinLayout alveLinLayout = suizongADAdapter.alveLinLayoutReference
					.get();
			if (alveLinLayout == null) {
				return;
			}
			requestSuizongAD(alveLinLayout, this.ration.key);
			// httpRequest writes status during requestSuizongAD; display happens only if both the
			// request and getbody steps left it at "1", and requestSuizongAD has already rolled
			// over otherwise.
			if (suizongAD.status.equals("1")) {
				alveLinLayout.handler.post(new DisplaySuizongADRunnable(
						suizongADAdapter));
			}
		}
	}

	private class DisplaySuizongADRunnable implements Runnable {
		private SuizongAPIAdapter suizongADAdapter;

		public DisplaySuizongADRunnable(SuizongAPIAdapter suizongADAdapter) {
			this.suizongADAdapter = suizongADAdapter;
		}

		public void run() {
			suizongADAdapter.displaySuizongAD();
		}
	}

	/**
	 * Runs the API steps in order on the scheduler thread. The first header map is signed by
	 * makePcheck, and icheck is MD5.MD5Encode of that pcheck followed by serial_key; the getbody
	 * map is signed over adid and updatetime only. A status other than "1" after either step, or
	 * any exception, rolls over to the next network.
	 */
	private void requestSuizongAD(AlveLinLayout alveLinLayout, String key) {
		try {
			String urlH = API;
			// ip is static, so the first non-empty lookup is reused by later requests from every
			// instance.
			if (TextUtils.isEmpty(ip))
				ip = getLocalIPAddress();
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("appkey", key);
			header.put("uuid", alveLinLayout.alveLinManager.deviceIDHash);
			header.put("client", "2");
			header.put("ip", ip);
			header.put("density", density + "");
			header.put("pw", alveLinLayout.alveLinManager.width + "");
			header.put("ph", alveLinLayout.alveLinManager.height + "");
			header.put("aw", "320");
			header.put("ah", "50");

			// makePcheck is called again for icheck after pcheck has been added, but it reads only
			// the named fields, so both calls hash the same string.
			header.put("pcheck", makePcheck(header));
			header.put("icheck", MD5.MD5Encode(makePcheck(header) + serial_key));

			url = urlH + "ADServerGetAPI";

			httpRequest(header, "request");

			// httpRequest sets status to "2" on a non-200 reply or an exception, so those cases
			// also end here.
			if (!suizongAD.status.equals("1")) {
				alveLinLayout.rollover();
				return;
			}

			HashMap<String, String> header2 = new HashMap<String, String>();
			header2.put("adid", suizongAD.adid);
			header2.put("updatetime", suizongAD.updateTime);

			String pcheck = makePcheck4GetBody(header2);

			header2.put("pcheck", pcheck);
			header2.put("icheck", MD5.MD5Encode(pcheck + serial_key));

			url = urlH + "ADServerGetBodyAPI";

			httpRequest(header2, "getbody");

			if (!suizongAD.status.equals("1")) {
				alveLinLayout.rollover();
				return;
			}

			url = urlH + "ADServerShowAPI";

			// The impression report runs on its own thread and is not waited for, so display is
			// not held up by it.
			new Thread() {
				public void run() {
					httpRequest(putInfoToRequestCount(), "imps");
				}
			}.start();

		} catch (Exception e) {
			Log.e(AlveLinUtil.ALVELIN, "requestSuizongAD", e);
			alveLinLayout.rollover();
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "SuizongAD Finished");
	}

	@Override
	public void click() {
		// Reports the click on a new thread, using the same signed fields as the impression
		// report, then counts the click on the layout stored by handle.
		String urlH = API;
		url = urlH + "ADServerClickAPI";
		new Thread() {
			public void run() {
				httpRequest(putInfoToRequestCount(), "click");
			}
		}.start();
		alveLinLayout.countClick();
	}

	/**
	 * Builds headers for impression and click reports from the current ad's adid and updatetime,
	 * looking the IP up again instead of using the static ip. It returns null when the layout or
	 * activity is gone, and createConnection then sends no headers.
	 */
	private HashMap<String, String> putInfoToRequestCount() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			Log.e(AlveLinUtil.ALVELIN, "suizong putInfoToRequestClick alveLinLayout is null");
			return null;
		}
		Context context = alveLinLayout.activityReference.get();
		if (context == null) {
			Log.e(AlveLinUtil.ALVELIN, "suizong putInfoToRequestClick context is null");
			return null;
		}
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("appkey", ration.key);
		header.put("uuid", alveLinLayout.alveLinManager.deviceIDHash);
		header.put("adid", suizongAD.adid);
		header.put("updatetime", suizongAD.updateTime);
		header.put("client", "2");
		header.put("ip", getLocalIPAddress());
		header.put("pw", alveLinLayout.alveLinManager.width + "");
		header.put("ph", alveLinLayout.alveLinManager.height + "");
		String pcheck = makePcheck4Show(header);
		header.put("pcheck", pcheck);
		header.put("icheck", MD5.MD5Encode(pcheck + serial_key));
		return header;
	}

	public static String ip;

	/**
	 * Returns the host address of the first non-loopback address found across all interfaces, in
	 * enumeration order, which may be IPv6. When only loopback addresses exist, or a
	 * SocketException occurs, it returns an empty string.
	 */
	private String getLocalIPAddress() {
		try {
			for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface
					.getNetworkInterfaces(); mEnumeration.hasMoreElements();) {
				NetworkInterface intf = mEnumeration
						.nextElement();
				for (Enumeration<InetAddress> enumIPAddr = intf
						.getInetAddresses(); enumIPAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIPAddr
							.nextElement();
					// 如果不是回环地址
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

	public static final int CONTENT_BUF_SIZE = 4 * 1024;

	/**
	 * 进行http请求
	 */
	private void httpRequest(HashMap<String, String> params, String type) {
		// Posts type as the request body with params as headers and records the result in
		// suizongAD. For "request" the reply headers carry the ad fields, for "getbody" the body
		// text is appended to data, and imps and click replies are only read. Any non-200 code or
		// exception sets status to "2"; the finally block closes whatever was opened and
		// disconnects.
		BufferedReader br = null;
		HttpURLConnection conn = null;// 联接对象
		InputStream in = null;
		BufferedWriter bw = null;
		try {
			conn = createConnection(params, type, "POST", true, true, false,
					false, 30000, 30000);
			int rc = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == rc) {
				if (type.equals("request")) {
					suizongAD.status = conn.getHeaderField("status");
					// If the reply has no status header, getHeaderField returns null, equals
					// throws, and the catch below sets status to "2".
					if (suizongAD.status.equals("1")) {
						suizongAD.adid = conn.getHeaderField("adid");
						suizongAD.updateTime = conn.getHeaderField("updatetime");
						suizongAD.awidth = conn.getHeaderField("width");
						suizongAD.aheight = conn.getHeaderField("height");
						suizongAD.awidth = conn.getHeaderField("width");
						suizongAD.refreshTime = conn.getHeaderField("refresh");// 刷新时间
						suizongAD.impURL = conn.getHeaderField("imps_url");
						suizongAD.clickURL = conn.getHeaderField("click_url");
						suizongAD.priceType = conn.getHeaderField("price_type");
						suizongAD.price = conn.getHeaderField("price");
					} else {
						suizongAD.msg = conn.getHeaderField("msg");
						Log.w(AlveLinUtil.ALVELIN,
								"suizong status != 1 msg->" + suizongAD.msg);
					}
				} else if (type.equals("getbody")) {


					String line = "";
					in = conn.getInputStream();
					br = new BufferedReader(new InputStreamReader(in),
							CONTENT_BUF_SIZE);
					while ((line = br.readLine()) != null) {
						// readLine strips line breaks and each "%20" becomes a space, e.g. lines
						// "<a>" and "x%20y</a>" append "<a>x y</a>" to whatever data already
						// holds.
						suizongAD.data += line.replace("%20", " ");
					}
				} else if (type.equals("imps")) {
					if (conn.getHeaderField("result") != null)
						if (conn.getHeaderField("result").equals("1")) {
						}
				} else if (type.equals("click")) {
					if (conn.getHeaderField("result") != null)
						if (conn.getHeaderField("result").equals("1")) {
						}

				}
			} else {
				suizongAD.status = "2";
			}
		} catch (Exception e) {
			suizongAD.status = "2";
			Log.e("httpRequest", "httpRequest", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Static, so it reads the static url rather than taking one as a parameter. Every params entry
	 * becomes a request header, added before connect because headers cannot change afterwards.
	 * content is written as the request body in the platform default charset, and the stream is
	 * closed before the caller reads the response code.
	 */
	public static HttpURLConnection createConnection(
			HashMap<String, String> params, String content, String method,
			boolean doInput, boolean doOutput, boolean useCaches,
			boolean instanceFollowRedirects, int connectTimeout, int readTimeout) 
			throws MalformedURLException, IOException {
		HttpURLConnection httpurlconnection = (HttpURLConnection) new URL(url).openConnection();
		httpurlconnection.setDoInput(doInput);
		httpurlconnection.setDoOutput(doOutput);
		httpurlconnection.setRequestMethod(method);
		httpurlconnection.setUseCaches(useCaches);
		httpurlconnection.setInstanceFollowRedirects(instanceFollowRedirects);
		httpurlconnection.setConnectTimeout(connectTimeout);
		httpurlconnection.setReadTimeout(readTimeout);
		if (params != null && !params.isEmpty()) {
			Iterator<String> it_key = params.keySet().iterator();
			while (it_key.hasNext()) {
				String key = it_key.next();
				String value = params.get(key);
				httpurlconnection.addRequestProperty(key, value);
			}

		}

		httpurlconnection.connect();
		OutputStream output = httpurlconnection.getOutputStream();
		output.write(content.getBytes());
		output.flush();
		output.close();
		return httpurlconnection;
	}

	/**
	 * Signs the getbody call: SHA1.SHA over adid followed by updatetime, with a missing value
	 * taken as an empty string; returns null if hashing throws.
	 */
	private String makePcheck4GetBody(HashMap<String, String> params) {
		String adid;
		if (params.get("adid") == null)
			adid = "";
		else
			adid = params.get("adid");
		String updatetime;
		if (params.get("updatetime") == null)
			updatetime = "";
		else
			updatetime = params.get("updatetime");
		try {
			StringBuffer sb = new StringBuffer();

			sb.append(adid);
			sb.append(updatetime);

			return SHA1.SHA(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Concatenates appkey, uuid, client, ip, adid, updatetime, pw and ph in this order, not the
	 * order they were put into the map, and hashes the result. StringBuffer appends a missing
	 * value as the text "null", and null is returned if hashing throws.
	 */
	private String makePcheck4Show(HashMap<String, String> params) {
		String appkey = params.get("appkey");
		String uuid = params.get("uuid");
		String adid = params.get("adid");
		String updatetime = params.get("updatetime");
		String client = params.get("client");
		String ip = params.get("ip");
		String pw = params.get("pw");
		String ph = params.get("ph");
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(appkey);
			sb.append(uuid);
			sb.append(client);
			sb.append(ip);
			sb.append(adid);
			sb.append(updatetime);
			sb.append(pw);
			sb.append(ph);

			return SHA1.SHA(sb.toString());
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Signs the first request over appkey, uuid, client, ip, density, aw, ah, pw and ph in this
	 * order; e.g. a density of 1.5 arrives as the header text "1.5" and is hashed as those three
	 * characters, followed by "320" and "50". Returns null if hashing throws.
	 */
	private String makePcheck(HashMap<String, String> params) {
		String appkey = params.get("appkey");
		String uuid = params.get("uuid");
		String client = params.get("client");
		String ip = params.get("ip");
		String s_u_sd = params.get("density");
		String uw = params.get("aw");
		String uh = params.get("ah");
		String pw = params.get("pw");
		String ph = params.get("ph");
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(appkey);
			sb.append(uuid);
			sb.append(client);
			sb.append(ip);
			sb.append(s_u_sd);// 密度系数
			sb.append(uw);
			sb.append(uh);
			sb.append(pw);
			sb.append(ph);

			return SHA1.SHA(sb.toString());
		} catch (Exception e) {

		}

		return null;
	}
}
