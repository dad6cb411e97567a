/*
 * Fetches a single banner from a remote ad service and shows it in the shared ad layout. handle
 * schedules FetchCaseeRunnable, which does four things: build a GET request from the ration key
 * plus the device's IMEI and MAC id, parse the JSON reply into a CaseeAD, and download its logo.
 * On success it posts DisplayCaseeADRunnable to the handler, which calls displayCaseeAD. Any
 * failure along the way yields a null ad, and the layout rolls over to its next ration. click
 * later reads the stored ad and opens its URL in the SDK's web view.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinWebView;
import com.alvelin.GetUserInfo;
import com.alvelin.obj.CaseeAD;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description Casee Ad Adapter
 */
public class CaseeSourceAdapter extends AlveLinAdapter {

	/**
	 * Assigned on the scheduler thread by FetchCaseeRunnable and read on the handler thread by
	 * displayCaseeAD and click. It is null until a fetch succeeds.
	 */
	private CaseeAD caseeAD;// CaseeAD data object

	public CaseeSourceAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	/**
	 * Start run handle
	 */
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null)
			return;

		alveLinLayout.scheduler.schedule(new FetchCaseeRunnable(ration, this),
				0, TimeUnit.SECONDS);
	}

	/**
	 * Click to show
	 */
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// A click before the fetch finished, or after the layout is gone, is only logged.
		if (alveLinLayout == null || caseeAD == null || caseeAD.getUrl() == null) {
			Log.d(AlveLinUtil.ALVELIN, "alveLinLayout or caseeAD or caseeAD lost");
			return;
		}

		Context context = alveLinLayout.activityReference.get();

		// The click is counted before the web view is started.
		alveLinLayout.countClick();

		Intent i = new Intent(context, AlveLinWebView.class);

		Bundle bundle = new Bundle();
		// AlveLinWebView receives the target address under the "link" extra key.
		bundle.putString("link", caseeAD.getUrl());

		i.putExtras(bundle);
		context.startActivity(i);
	}

	/**
	 * From Ration.key request AD Data
	 */
	private static class FetchCaseeRunnable implements Runnable {
		private Ration ration;
		private CaseeSourceAdapter caseeAdAdapter;
		private AlveLinLayout alveLinLayout;

		public FetchCaseeRunnable(Ration ration, CaseeSourceAdapter caseeAdAdapter) {
			this.ration = ration;
			this.caseeAdAdapter = caseeAdAdapter;
		}

		public void run() {
			alveLinLayout = caseeAdAdapter.alveLinLayoutReference.get();
			if (alveLinLayout == null)
				return;
			// The ration key is sent as the appid query value. A null result from any failing step
			// triggers rollover.
			caseeAdAdapter.caseeAD = getCaseeAD(alveLinLayout, ration.key);
			if (caseeAdAdapter.caseeAD == null) {
				alveLinLayout.rollover();
			} else {
				Log.d(AlveLinUtil.ALVELIN, "CaseeAD load success");
				alveLinLayout.handler.post(new DisplayCaseeADRunnable(caseeAdAdapter));
			}
		}
	}

	/**
	 * request CaseeAD JOSN Data to create CaseeAD Object
	 * 
	 * @param alveLinLayout
	 * @param appid casee assigned
	 * @return CaseeAD Object
	 */
	private static CaseeAD getCaseeAD(AlveLinLayout alveLinLayout, String appid) {
		String _m = "getAd";
		CaseeAD caseeAD = null;
		try {
			// A null activity makes getImei throw. The generic catch below turns that into a null
			// result.
			String imei = getImei(alveLinLayout.activityReference.get());
			String mac = GetUserInfo.getIDByMAC(alveLinLayout.activityReference.get());
			String url = String.format("%s?_m=%s&appid=%s&imei=%s&mac=%s", "http://wap.casee.cn/mo/Mogo.ad", _m,
					appid, imei, mac);
			HttpGet get = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse res = client.execute(get);
			// Any status other than 200 ends the fetch with null, which leads to rollover.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			String resString = EntityUtils.toString(res.getEntity());
			// An empty body or an empty JSON object "{}" both mean no ad.
			if (resString == null || resString.equals("") || resString.equals("{}")) {
				Log.w(AlveLinUtil.ALVELIN, "CaseeAD json is null");
				return null;
			}

			caseeAD = getCaseeADByJson(resString);

		} catch (SocketException e) {
			// Both catches only log. caseeAD keeps its last value, which is null unless parsing
			// finished.
			Log.e(AlveLinUtil.ALVELIN, "getCaseeAD SocketException", e);
		} catch (Exception e) {
			Log.e(AlveLinUtil.ALVELIN, "getCaseeAD", e);
		}
		return caseeAD;
	}

	/**
	 * Get Phone unique identifier Number
	 * 
	 * @param context
	 * @return Phone unique identifier Number
	 */
	private static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Get CaseeAD Object from the CaseeAD data JSON
	 * 
	 * @param json CaseeAD data
	 * @return CaseeAD Object
	 */
	private static CaseeAD getCaseeADByJson(String json) {
		CaseeAD caseeAD = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getString throws JSONException when any of the five keys is missing. The exception
			// is logged and caseeAD stays null.
			caseeAD = new CaseeAD(jsonObject.getString("adid"),
					jsonObject.getString("adurl"), jsonObject
							.getString("adname"), jsonObject.getString("url"),
					jsonObject.getString("ulogo"));
			if (caseeAD.getuLogo() == null) {
				return null;
			}
			// The logo is downloaded here, still on the scheduler thread, so display never touches
			// the network. A failed download leaves a null drawable, and displayCaseeAD treats
			// that as no ad.
			caseeAD.setuLogoDrawable(fetchImage(caseeAD.getuLogo()));
		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "Get CaseeAD By Json Fail", e);
		}
		return caseeAD;
	}

	/**
	 * Get CaseeAD logo
	 * 
	 * @param urlString
	 * @return CaseeAD logo
	 */
	private static Drawable fetchImage(String urlString) {
		try {
			URL url = new URL(urlString);
			InputStream is = (InputStream) url.getContent();
			// createFromStream returns null when the data cannot be decoded. Every exception below
			// is logged and also gives null.
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			return d;
		} catch (MalformedURLException e) {
			Log.w(AlveLinUtil.ALVELIN, "Unable to fetchImage(): ", e);
		} catch (IOException e) {
			Log.w(AlveLinUtil.ALVELIN, "Unable to fetchImage(): ", e);
		} catch (Exception e) {
			Log.w(AlveLinUtil.ALVELIN, "Unable to fetchImage(): ", e);
		}
		return null;
	}

	/**
	 * Display CaseeAD
	 */
	private static class DisplayCaseeADRunnable implements Runnable {
		CaseeSourceAdapter caseeSourceAdapter;

		public DisplayCaseeADRunnable(CaseeSourceAdapter caseeSourceAdapter) {
			this.caseeSourceAdapter = caseeSourceAdapter;
		}

		public void run() {
			caseeSourceAdapter.displayCaseeAD();
		}
	}

	/**
	 * Display CaseeAD
	 */
	private void displayCaseeAD() {
		Log.d(AlveLinUtil.ALVELIN, "will display CaseeAD");
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null)
			return;
		Activity activity = alveLinLayout.activityReference.get();
		if (activity == null)
			return;
		double density = AlveLinUtil.getDensity(activity);
		double height = AlveLinUtil.convertToScreenPixels(50, density);
		// The banner is 320×50 units scaled by density, e.g. 480×75 px at density 1.5.
		double width = AlveLinUtil.convertToScreenPixels(320, density);

		Log.d(AlveLinUtil.ALVELIN, "CaseeAD type: banner");

		if (caseeAD != null && caseeAD.getuLogoDrawable() != null) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageDrawable(caseeAD.getuLogoDrawable());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width,
					(int) height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			RelativeLayout bannerLayout = new RelativeLayout(activity);
			bannerLayout.addView(imageView, params);

			// The banner reaches the layout through a ViewAdRunnable posted to the handler. Only
			// after that are the rollover state reset and the next rotation scheduled.
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(
					alveLinLayout, bannerLayout, 25,
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.rotateThreadedDelayed();
		} else {
			// Reached when the fetch left no ad or no decoded logo.
			alveLinLayout.rollover();
		}
	}

	/**
	 * Cleaning up
	 */
	public void finish() {

	}
}
