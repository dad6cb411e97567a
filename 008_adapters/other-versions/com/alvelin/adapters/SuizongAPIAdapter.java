/*
 * Fetches and shows an HTML banner through a three-step signed HTTP exchange, then reports
 * impressions and clicks the same way. handle creates a fresh SuizongAD record and schedules
 * FetchSuizongADRunnable. requestSuizongAD then posts three calls: "request" with device
 * parameters, "getbody" with the returned ad id and update time, and "imps" on its own thread.
 * Each call carries a SHA-1 pcheck and an MD5 icheck over pcheck plus serial_key. httpRequest
 * writes every outcome into the shared suizongAD record. A final status of "1" lets the runnable
 * post displaySuizongAD to the layout's handler.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvelin.AlveLinLayout;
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
	
	/**
	 * Replaced with a fresh record on every handle. httpRequest fills in its status, ids, timing
	 * and body, and later steps and click read them.
	 */
	private SuizongAD suizongAD;
	private double density;//屏幕密度
	/**
	 * Static, so the first non-empty address found is reused by every instance.
	 */
	public static String ip;//本机IP
	private double px50;
	
	/**
	 * Static target read by createConnection, which takes no URL parameter. requestSuizongAD and
	 * click assign it just before each httpRequest.
	 */
	private static String url = "";
	private String serial_key = "YOUR_SERIAL_KEY";
	/**
	 * Assigned in handle. click reads it, so click expects handle to have run.
	 */
	private AlveLinLayout alveLinLayout;
	/**
	 * Used as the BufferedReader buffer size in characters when reading the ad body.
	 */
	public static final int CONTENT_BUF_SIZE = 4096;//读取缓冲区大小
	final static String API = "http://api.suizong.com/mobile/";//域名
	
	public SuizongAPIAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}
	
	@Override
	public void handle() {
		alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null)
			return;
		suizongAD = new SuizongAD();
		density = AlveLinUtil.density;//屏幕密度
		px50 = AlveLinUtil.convertToScreenPixels(50, density);
		alveLinLayout.scheduler.schedule(new FetchSuizongADRunnable(this,
				ration), 0, TimeUnit.SECONDS);
	}
	
	//展示广告，目前只支持banner
	public void displaySuizongAD() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null)
			return;
		Activity activity = alveLinLayout.activityReference.get();
		if (activity == null)
			return;
		Log.d(AlveLinUtil.ALVELIN, "Serving SuizongAD type: banner");
		WebView bannerView = new WebView(activity);
		
		RelativeLayout.LayoutParams bannerViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, (int) px50);
		alveLinLayout.addView(bannerView, bannerViewParams);
		bannerView.getSettings().setJavaScriptEnabled(true);//可以js
		// The body is loaded against the service's base URL so relative references in the markup
		// resolve there.
		bannerView.loadDataWithBaseURL("http://api.suizong.com/mobile", suizongAD.data, "text/html", "UTF-8", null);
		bannerView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		alveLinLayout.pushSubView(bannerView, Gravity.TOP | Gravity.LEFT);
		alveLinLayout.alveLinManager.resetRollover();
		alveLinLayout.rotateThreadedDelayed();
	}
	
	private class DisplaySuizongADRunnable implements Runnable {//显示广告
		private SuizongAPIAdapter suizongADAdapter;

		public DisplaySuizongADRunnable(SuizongAPIAdapter suizongADAdapter) {
			this.suizongADAdapter = suizongADAdapter;
		}

		public void run() {
			suizongADAdapter.displaySuizongAD();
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

		public void run() {
			AlveLinLayout alveLinLayout = suizongADAdapter.alveLinLayoutReference
					.get();
			if (alveLinLayout == null)
				return;
			requestSuizongAD(alveLinLayout, ration.key );
			// Display is posted only when the final status is "1". On the shown failure paths
			// requestSuizongAD has already rolled over.
			if (suizongAD.status.equals("1")) {
				alveLinLayout.handler.post(new DisplaySuizongADRunnable(suizongADAdapter));
			}
		}
	}
	
	private void requestSuizongAD(AlveLinLayout alveLinLayout, String key ){
			try{
            String host = API;
            //获取本机IP地址
            if (TextUtils.isEmpty(ip)) {
				// Looked up lazily. An empty result is retried on the next request.
				ip = getLocalIPAddress();
			}
            final HashMap<String, String> map = new HashMap<String, String>();
            
            map.put("appkey", key);//appkey
	        map.put("uuid", alveLinLayout.alveLinManager.deviceIDHash);//设备编号
	        map.put("client","2");//操作系统
	        map.put("ip", ip);//本机IP地址
	        map.put("density", density+"");//设备的密度
	        map.put("pw", alveLinLayout.alveLinManager.width+"");//当前屏幕分辨率
	        map.put("ph", alveLinLayout.alveLinManager.height+"");//当前屏幕分辨率
	        map.put("aw", "320");//广告宽
	        map.put("ah", "50");	//广告高
	        // pcheck is the SHA-1 of appkey, uuid, client, ip, density, aw, ah, pw and ph joined
	        // in that fixed order. icheck is MD5 of pcheck followed by serial_key. Adding pcheck
	        // to the map first does not change the second hash, because makePcheck reads only the
	        // named keys.
	        map.put("pcheck", makePcheck(map));
	        map.put("icheck", MD5.MD5Encode(makePcheck(map)+serial_key));
	                  
	        Log.v("appkey", key);
	        Log.v("uuid", alveLinLayout.alveLinManager.deviceIDHash);
	        Log.v("client", "2");
	        Log.v("ip", ip);
	        Log.v("density", density+"");
	        Log.v("pw", alveLinLayout.alveLinManager.width+"");//当前屏幕分辨率
	        Log.v("ph", alveLinLayout.alveLinManager.height+"");//当前屏幕分辨率
	        Log.v("aw", "320");//广告宽
	        Log.v("ah", "50");	//广告高
	        Log.v("pcheck", makePcheck(map));
	        Log.v("icheck", MD5.MD5Encode(makePcheck(map)+serial_key));
	        
	        
	        //请求数据
	        //广告请求接口发送广告请求根据返回的状态码（status）决定下一步的操作。
	        //如果请求成功，根据这个响应信息取得的广告ID与广告更新时间进行广告内容的请求。
		    url = host + "ADServerGetAPI"; 
		    Log.v("url1", url);
	        // The "request" call sets suizongAD.status from a response header. Anything but "1"
	        // ends here with a rollover.
	        httpRequest(map, "request");
	        if(!suizongAD.status.equals("1")){
	        	alveLinLayout.rollover();
	        	return;
	        }

	        //请求广告内容
            final HashMap<String, String> map2 = new HashMap<String, String>();
            map2.put("adid", suizongAD.adid);
            map2.put("updatetime", suizongAD.updateTime);
            // The body request signs only adid and updatetime. A null value becomes "" before
            // hashing.
            String pcheck = makePcheck4GetBody(map2);
			map2.put("pcheck", pcheck);
            map2.put("icheck", MD5.MD5Encode(pcheck + serial_key));

		    url = host + "ADServerGetBodyAPI"; 
		    Log.v("url2", url);
	        // getbody only appends body lines and leaves status as it was on a 200 reply. So this
	        // check catches only HTTP failures or exceptions, both of which set status to "2".
	        httpRequest(map2, "getbody");
	        if(!suizongAD.status.equals("1")){
	        	alveLinLayout.rollover();
	        	return;
	        }
	        
            // map3 copies the first request's parameters. pcheck3 therefore signs the same device
            // fields plus adid and updatetime, in makePcheck4Show's order.
            HashMap<String, String> map3 = new HashMap<String, String>(map);//带上请求时的appkey、uuid等参数
            map3.put("adid", suizongAD.adid);
            map3.put("updatetime", suizongAD.updateTime);
            String pcheck3 = makePcheck4Show(map3);// 注意md5(pchack + serial_key)
			map3.put("pcheck", pcheck3);
            map3.put("icheck", MD5.MD5Encode(pcheck3 + serial_key));
			
            //统计展示
		    url = host + "ADServerShowAPI";
			Log.v("url3", url);
			final HashMap<String, String> finalMap = map3;
			// The impression call runs on its own thread so display is not delayed. Its reply only
			// decides whether countImpAd runs.
			new Thread() {
				public void run() {
					httpRequest(finalMap, "imps");
				}
			}.start();
	        }catch (Exception e) {
				Log.e(AlveLinUtil.ALVELIN, "requestSuizongAD", e);
				// Any exception in the sequence is logged and rolls the layout over.
				alveLinLayout.rollover();
			}
	}
	
	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "SuizongAD Finished");
	}

	@Override
	public void click() {
		// Rebuilds the impression call's parameter set from ration.key, the shared ip and the last
		// fetched suizongAD, then posts it on a new thread. countClick runs at once without
		// waiting for the reply.
		String host = API;
		final HashMap<String, String> map4 = new HashMap<String, String>();
		map4.put("appkey", ration.key);
		map4.put("uuid", alveLinLayout.alveLinManager.deviceIDHash);
		map4.put("client", "2");
		map4.put("ip", ip);
		map4.put("density", density+"");
		map4.put("pw", alveLinLayout.alveLinManager.width+"");
		map4.put("ph", alveLinLayout.alveLinManager.height+"");
		map4.put("aw", "320");
		map4.put("ah", "50");
		map4.put("adid", suizongAD.adid);
		map4.put("updatetime", suizongAD.updateTime);
		String pcheck = makePcheck4Show(map4);
		map4.put("pcheck", pcheck);
		map4.put("icheck", MD5.MD5Encode(pcheck + serial_key));
		//点击事件
		url = host + "ADServerClickAPI";
		Log.v("url4", url);
		new Thread() {
			public void run() {
				httpRequest(map4, "click");
			}
		}.start();

		alveLinLayout.countClick();
	}
	
    /**获取本机ip地址
     */
    private String getLocalIPAddress(){   
    	try {
			// Same search as in the other adapters: the first non-loopback address of any
			// interface, or "" when none is found or enumeration throws.
			for(Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces(); mEnumeration.hasMoreElements();) {
				NetworkInterface intf = mEnumeration.nextElement();
				 for(Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements();) {
		                InetAddress inetAddress = enumIPAddr.nextElement();
		                if(!inetAddress.isLoopbackAddress()) {
		                	return inetAddress.getHostAddress().toString();
		                }
				 }    
			}
		} catch (SocketException ex){
			Log.e("Error", ex.toString());
		}
		return "";     
    }
    
	/**
	 * HTTP请求  统计展示、请求广告上行
	 */
	private void httpRequest(HashMap<String, String> map, String methodType) {
		InputStream is = null;
		BufferedReader in = null;
		HttpURLConnection conn = null;
		BufferedWriter out = null;

		try {			
			// Every call is a POST. The parameters travel as HTTP headers and the body is just the
			// methodType text. Connect and read timeouts are 30 s each.
			conn = createConnection(map, methodType, "POST", true, true, false,
					false, 30000, 30000);
			int resCode = conn.getResponseCode();
			Log.v("responseCode", resCode + "");
			if (HttpURLConnection.HTTP_OK == resCode) {
				if (methodType.equals("request")) {
					// For "request" all ad metadata comes from response headers. A status other
					// than "1" stores the server's msg header instead.
					suizongAD.status = conn.getHeaderField("status");
					Log.v("status", suizongAD.status);
				
					if (suizongAD.status.equals("1")) {
						suizongAD.adid = conn.getHeaderField("adid");
						suizongAD.updateTime = conn.getHeaderField("updatetime");
						suizongAD.awidth = conn.getHeaderField("width");
						suizongAD.aheight = conn.getHeaderField("height");
						suizongAD.awidth = conn.getHeaderField("width");
						suizongAD.refreshTime = conn.getHeaderField("refresh");
						suizongAD.impURL = conn.getHeaderField("imps_url");
						suizongAD.clickURL = conn.getHeaderField("click_url");
						suizongAD.priceType = conn.getHeaderField("price_type");
						suizongAD.price = conn.getHeaderField("price");
						Log.v("adid", suizongAD.adid);
						Log.v("updateTime", suizongAD.updateTime);
						Log.v("awidth", suizongAD.awidth);
						Log.v("aheight", suizongAD.aheight);
						Log.v("refreshTime", suizongAD.refreshTime);
						Log.v("impURL", suizongAD.impURL);
						Log.v("clickURL", suizongAD.clickURL);
						Log.v("priceType", suizongAD.priceType);
						Log.v("price", suizongAD.price);
					} else {
						suizongAD.msg =  conn.getHeaderField("msg");
						Log.v("msg", suizongAD.msg);// 0：失败
					}
				} else if (methodType.equals("getbody")) {// 广告内容
					String line = "";
					is = conn.getInputStream();
					in = new BufferedReader(new InputStreamReader(
							is), CONTENT_BUF_SIZE);
					
					// Each line is appended without its line break, and any literal "%20" in it
					// becomes a space.
					while (((line = in.readLine()) != null)) {
						suizongAD.data += line.replace("%20", " ");
					}

					Log.v("data", suizongAD.data);

				} else if(methodType.equals("imps")) {
					Log.v("imps_result", conn.getHeaderField("result"));
					
					// Only a result header of "1" counts the impression.
					if(conn.getHeaderField("result").equals("1")){
						Log.v("统计展示", "统计展示");
						alveLinLayout.countImpAd();
					}
				}
			} else {
				// Callers only test for "1", so HTTP errors and exceptions are treated the same as
				// no ad.
				suizongAD.status = "2";// 1：成功/有广告 0：失败/无广告2超时
			}
		} catch (Exception e) {
			suizongAD.status = "2";// 1：成功/有广告 0：失败/无广告2超时
			Log.e("httpRequest", "httpRequest", e);
		} finally {
			// The finally block closes the reader and stream and disconnects whichever branch ran.
			// Close failures are only printed.
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (out != null)
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	
	   /**
	    * 建立http链接
	    */
		public static HttpURLConnection createConnection(
				HashMap<String, String> map, String content, String menthod,
				boolean doInput, boolean doOutput, boolean useCaches,
				boolean followRedirects, int connectTimeout, int readTimeout)
				throws MalformedURLException, IOException {
			// Uses the static url field, so the caller must set it before calling.
			HttpURLConnection http = (HttpURLConnection) new URL(url)
					.openConnection();
			http.setDoInput(doInput);
			http.setDoOutput(doOutput);
			http.setRequestMethod(menthod);
			http.setUseCaches(useCaches);
			http.setInstanceFollowRedirects(followRedirects);
			http.setConnectTimeout(connectTimeout);
			http.setReadTimeout(readTimeout);
			
			if (map != null && !map.isEmpty()) {
				Iterator<String> it_key = map.keySet().iterator();
				while (it_key.hasNext()) {
					String key = it_key.next();
					String value = map.get(key);
					// Each map entry becomes a request header. HashMap iteration gives the headers
					// no fixed order.
					http.addRequestProperty(key, value);
				}
			}
			http.connect();
			OutputStream contentOutStream;
			contentOutStream = http.getOutputStream();
			// The content text is encoded with the platform default charset by getBytes().
			contentOutStream.write(content.getBytes());
			contentOutStream.flush();
			contentOutStream.close();
			return http;
		}
		
		/**获取GetBody时的PCHECK参数
		 */
		private String makePcheck4GetBody(HashMap<String, String> map) {
			// Missing values become "", so the hash input is adid followed by updatetime. For
			// example, "12" and "34" give the input "1234".
			String adid = map.get("adid") == null ? "" : map.get("adid");
			String updatetime = map.get("updatetime") == null ? ""
					: map.get("updatetime");
			String pchack = null;
			try {
				final StringBuffer bf = new StringBuffer();
				bf.append(adid);
				bf.append(updatetime);
				pchack = SHA1.SHA(bf.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pchack;
		}

		/**获取展示、点击时的PCHECK参数
		 */
		private String makePcheck4Show(HashMap<String, String> map) {
			String appkey = map.get("appkey");
			String uuid = map.get("uuid");
			String adid = map.get("adid");
			String updatetime = map.get("updatetime");
			String client = map.get("client");
			String ip = map.get("ip");
			String density = map.get("density");
			String aw = map.get("aw");
			String ah = map.get("ah");
			String pw = map.get("pw");
			String ph = map.get("ph");
			String pchack = null;
			try {
				// The order differs from makePcheck: adid and updatetime follow ip, and pw and ph
				// come before density, aw and ah. A null value is appended as the text "null". Any
				// exception leaves the result null.
				final StringBuffer bf = new StringBuffer();
				bf.append(appkey);
				bf.append(uuid);
				bf.append(client);
				bf.append(ip);
				bf.append(adid);
				bf.append(updatetime);
				bf.append(pw);
				bf.append(ph);
				bf.append(density);
				bf.append(aw);
				bf.append(ah);
				pchack = SHA1.SHA(bf.toString());
			} catch (Exception e) {
			}
			return pchack;
		}

		/**获取RequestBody时的PCHECK参数
		 */
		private String makePcheck(HashMap<String, String> map) {
			String appkey = map.get("appkey");
			String uuid = map.get("uuid");
			String client = map.get("client");
			String ip = map.get("ip");
			String density = map.get("density");
			String aw = map.get("aw");
			String ah = map.get("ah");
			String pw = map.get("pw");
			String ph = map.get("ph");
			String pchack = null;
			try {
				// A null value is appended as the text "null". A hashing exception is swallowed
				// and makes the method return null.
				final StringBuffer bf = new StringBuffer();
				bf.append(appkey);
				bf.append(uuid);
				bf.append(client);
				bf.append(ip);
				bf.append(density);
				bf.append(aw);
				bf.append(ah);
				bf.append(pw);
				bf.append(ph);
				pchack = SHA1.SHA(bf.toString());
			} catch (Exception e) {
			}
			return pchack;
		}
}
