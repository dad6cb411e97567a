/*
 * Fetches one ad from a single network over HTTP and shows its logo as a banner. handle schedules
 * FetchCaseeRunnable on the layout's scheduler. That thread requests the ad with the ration key,
 * the device IMEI and the MAC, parses the JSON, downloads the logo, and stores the result in
 * caseeAD. On success DisplayCaseeADRunnable is posted to the layout's handler so the view is
 * built on the UI thread; any missing piece ends in rollover. A click counts and opens the ad's
 * url in AlveLinWebView.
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

import java.io.InputStream;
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

public class CaseeSourceAdapter extends AlveLinAdapter {
	/**
	 * Written on the scheduler thread before the display runnable is posted, then read on the UI
	 * thread by displayCaseeAD and click.
	 */
	private CaseeAD caseeAD;

	public CaseeSourceAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null)
			return;
		// A delay of 0 runs the fetch as soon as the scheduler is free, which keeps the network
		// work off the UI thread.
		alveLinLayout.scheduler.schedule(new FetchCaseeRunnable(ration, this),
				0L, TimeUnit.SECONDS);
	}

	/**
	 * A static nested class, so it holds the adapter explicitly instead of an implicit outer
	 * reference; the layout is looked up only when the runnable runs.
	 */
	private static class FetchCaseeRunnable implements Runnable {
		private Ration ration;
		private CaseeSourceAdapter caseeAdAdapter;
		private AlveLinLayout alveLinLayout;

		public FetchCaseeRunnable(Ration ration,
				CaseeSourceAdapter caseeAdAdapter) {
			this.ration = ration;
			this.caseeAdAdapter = caseeAdAdapter;
		}

		@Override
		public void run() {
			alveLinLayout = caseeAdAdapter.alveLinLayoutReference
					.get();		
			if (alveLinLayout == null) {
				return;
			}
			// A null result covers a non-200 status, an empty or "{}" body, malformed or
			// incomplete JSON, and any exception during the request.
			caseeAdAdapter.caseeAD = getCaseeAD(alveLinLayout, ration.key);
			if (caseeAdAdapter.caseeAD == null) {
				alveLinLayout.rollover();
				return;
			}
			Log.d(AlveLinUtil.ALVELIN,"CaseeAD load success");
			alveLinLayout.handler.post(new DisplayCaseeADRunnable(
					caseeAdAdapter));
		}
	}

	private static CaseeAD getCaseeAD(AlveLinLayout alveLinLayout,
			String appId) {
		String _m = "getAd";
		HttpGet httpGet = null;
		HttpResponse httpResponse = null;
		// A new client is made for each request, and its connection manager is shut down in
		// finally on every path, including the early return for an empty body.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		CaseeAD caseeAD = null;

		try {
			String imei = getImei(alveLinLayout.activityReference.get());
			String mac = GetUserInfo.getIDByMAC(alveLinLayout.activityReference.get());
			// The query carries _m, the ration key as appid, the IMEI and the MAC, substituted in
			// that order.
			String url = String.format("%s?_m=%s&appid=%s&imei=%s&mac=%s",
					"http://wap.casee.cn/mo/Mogo.ad", _m, appId, imei, mac);
			httpGet = new HttpGet(url);
			httpResponse = httpClient.execute(httpGet);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String jsonString = EntityUtils.toString(httpResponse
						.getEntity());
				// An empty body or an empty JSON object means no ad is available.
				if (jsonString == null || jsonString.equals("")
						|| jsonString.equals("{}")) {
					Log.w(AlveLinUtil.ALVELIN, "CaseeAD json is null");
					return null;
				} else {
					caseeAD = getCaseeADByJson(jsonString);
				}
			}
		} catch (SocketException sex) {
			Log.e(AlveLinUtil.ALVELIN, "getCaseeAD SocketException", sex);
		} catch (Exception ex) {
			Log.e(AlveLinUtil.ALVELIN, "getCaseeAD", ex);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return caseeAD;
	}

	private static String getImei(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission in the host app.
		return tm.getDeviceId();
	}

	private static CaseeAD getCaseeADByJson(String jsonString) {
		CaseeAD caseeAD = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			// getString throws JSONException for any missing key, so all five fields must be
			// present; in that case the exception is logged and null is returned.
			caseeAD = new CaseeAD(json.getString("adid"),
					json.getString("adurl"), json.getString("adname"),
					json.getString("url"), json.getString("ulogo"));
			if (caseeAD.getuLogo() == null) {
				return null;
			}
			// The logo is downloaded here, still on the scheduler thread, so the UI thread only
			// attaches a ready Drawable; a failed download leaves it null.
			caseeAD.setuLogoDrawable(fetchImage(caseeAD.getuLogo()));
		} catch (JSONException e) {
			Log.e(AlveLinUtil.ALVELIN, "Get CaseeAD By Json Fail", e);
		}

		return caseeAD;
	}

	/**
	 * Any exception while opening or decoding the stream is logged and yields null.
	 */
	private static Drawable fetchImage(String urlString) {
		try {
			URL url = new URL(urlString);
			InputStream is = (InputStream) url.getContent();
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			return d;
		} catch (Exception e) {
			Log.w(AlveLinUtil.ALVELIN, "Unable to fetchImage(): ", e);
			return null;
		}
	}

	private static class DisplayCaseeADRunnable implements Runnable {
		CaseeSourceAdapter caseeSourceAdapter;

		public DisplayCaseeADRunnable(CaseeSourceAdapter caseeSourceAdapter) {
			this.caseeSourceAdapter = caseeSourceAdapter;
		}

		@Override
		public void run() {
			caseeSourceAdapter.displayCaseeAD();
		}
	}

	private void displayCaseeAD() {
		Log.d(AlveLinUtil.ALVELIN, "will display CaseeAD");
		AlveLinLayout alveLinLayout = alveLinLayoutReference
				.get();
		if (alveLinLayout == null) {
			return;
		}
		Activity activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		double density = AlveLinUtil.getDensity(activity);
		// The banner height is 50 dp, converted with the density read from the activity.
		double px50 = AlveLinUtil.convertToScreenPixels(50, density);
		RelativeLayout.LayoutParams adLayout = null;
		RelativeLayout bannerLayout = null;
		ImageView logo = null;
		Log.d(AlveLinUtil.ALVELIN,"CaseeAD type: " +"banner");
		if (caseeAD != null && caseeAD.getuLogoDrawable() != null) {
			logo = new ImageView(activity);
			logo.setImageDrawable(caseeAD.getuLogoDrawable());
			logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Fills the width at a fixed 50 dp height; CENTER_CROP scales the logo to cover that
			// box and crops whatever overflows.
			adLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int) px50);
			adLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

			bannerLayout = new RelativeLayout(activity);
			bannerLayout.addView(logo, adLayout);
			// After the ad is shown, the rollover state is reset and the next rotation is
			// scheduled.
			alveLinLayout.pushSubView(bannerLayout, ration.type);
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.rotateThreadedDelayed();
		} else {
			// With no logo drawable there is nothing to show, so the next ration is tried.
			alveLinLayout.rollover();
		}	
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference
				.get();
		// Unlike the base click, this counts and opens the url only when an ad has loaded;
		// otherwise it only logs.
		if(alveLinLayout!=null &&caseeAD != null && caseeAD.getUrl() != null){	
			Context context = alveLinLayout.activityReference.get();
			alveLinLayout.countClick();
			Intent intent = new Intent(context,AlveLinWebView.class);
			Bundle bundle = new Bundle();
			bundle.putString("link", caseeAD.getUrl());
			intent.putExtras(bundle);
			// The context is the layout's Activity, so starting AlveLinWebView needs no new-task
			// flag.
			context.startActivity(intent);	
		}
		else
			Log.d(AlveLinUtil.ALVELIN, "alveLinLayout or caseeAD or caseeAD lost");
	}

	@Override
	public void finish() { }
}
