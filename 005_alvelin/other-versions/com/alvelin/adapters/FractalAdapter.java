/*
 * Fetches one ad per call to handle() with an HTTP form POST, parses the first entry of the JSON
 * reply into ftadAD, and shows it either as a fixed-size HTML banner in a WebView or, for
 * adviewtype 4, through a full-screen dialog. handle() sets the request filters and pixel sizes,
 * then schedules requestFeactalAD on the layout's scheduler, so the network call runs off the
 * calling thread; display work is posted back through the layout's handler. The banner is handed
 * to the layout only once its page finishes loading, which also resets rollover, schedules
 * rotation and fires the impression beacon. Any request, status or parse failure calls rollover()
 * on the layout.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinWebView;
import com.alvelin.GetUserInfo;
import com.alvelin.ShowFullDialog;
import com.alvelin.obj.Ftad;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FractalAdapter extends AlveLinAdapter {
	/**
	 * Used as both the connect and socket timeout for the ad request, in milliseconds, so 30
	 * seconds each.
	 */
	private final int TIMEOUT_TIME = 30000;
	
	/**
	 * density and the two pixel sizes are recomputed on each handle() call and later passed to
	 * ViewAdRunnable as the banner's width and height.
	 */
	private double density;
	private int px320;
	private int px50;
	// 指定的广告类型
	private String adtype = "1,2,3";
	//指定的点击行为
	private String adclicktype = "1,2,3,4";

	/**
	 * Set by analysisJson on a parsed reply and read later by the display, click and beacon code,
	 * all of which take its values from the most recent request.
	 */
	Ftad ftadAD = null;
	AlveLinLayout alveLinLayout;
	private WebView bannerView;
	/**
	 * Static, so each new adapter replaces the one shared WebView; it is created on the
	 * application context only to read the default user agent in getUA.
	 */
	private static WebView webView;
	private String UA = "";

	/**
	 * UA stays empty when the layout or its activity is unavailable here, and getHttpParams then
	 * leaves the first deviceua pair out.
	 */
	public FractalAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
		if (alveLinLayout != null) {
			Activity activity = alveLinLayout.activityReference.get();
			if (activity != null) {
				webView = new WebView(activity.getApplicationContext());
				UA = getUA(activity);
			}
		}
	}

	@Override
	public void handle() {
		alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		// The filter fields keep their values between calls, so type 7 sends whatever the previous
		// handle() or the field defaults left in place.
		if (alveLinLayout.getAdType() == 6) {
			adtype = "4";
			adclicktype = "0,1,2,3,4";
		} else if (alveLinLayout.getAdType() == 7) {
			// 类型7沿用默认的广告类型与点击行为
			
		} else {
			adtype = "1,2,3";
			adclicktype = "1";
		}
		density = AlveLinUtil.density;
		px50 = AlveLinUtil.convertToScreenPixels(50, density);
		px320 = AlveLinUtil.convertToScreenPixels(320, density);

		// Zero delay: the request starts as soon as the scheduler runs it, not on the thread that
		// called handle().
		alveLinLayout.scheduler.schedule(new requestFeactalADRunnable(ration),
				0, TimeUnit.SECONDS);
	}

	/**
	 * 广告展示时应调用
	 */
	public void sendImp() {
		// ftadAD must already be set; the beacon, if any, is sent on its own thread before the
		// impression is counted.
		if (!TextUtils.isEmpty(ftadAD.getBeacon())) {
			loadUrl(ftadAD.getBeacon());// 发送展示信标
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout != null) {
			alveLinLayout.countImpAd();
		}
	}

	/**
	 * 广告点击时
	 */
	public void sendClick() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout != null) {
			alveLinLayout.countClick();
		}
	}
	
	/**
	 * 广告点击时
	 */
	@Override
	public void click() {
		if(alveLinLayout!=null) {
			if(ftadAD!=null) {
				// Download clicks (type "2") are not counted here, because the confirm dialog in
				// shouldOverrideUrlLoading counts them through sendClick only after the user
				// accepts.
				String adClickType = ftadAD.getAdclicktype();
				if(adClickType.equals("2")){// 下载类广告点击统计不计入
					
				} else {
					alveLinLayout.countClick();
				}				
			} else {
				alveLinLayout.countClick();
			}
		}
					
	}

	@Override
	public void finish() {
		// Everything is cleared only when a banner was built; for a full-screen ad or a failed
		// request this does nothing.
		if (bannerView != null) {
			bannerView.clearCache(true);
			bannerView.clearView();
			bannerView = null;
			webView.clearCache(true);
			webView = null;
			ftadAD = null;
		}

	}

	private class requestFeactalADRunnable implements Runnable {
		Ration ration;

		public requestFeactalADRunnable(Ration ration) {
			this.ration = ration;
		}

		@Override
		public void run() {
			requestFeactalAD(ration.key);
		}
	}

	private void requestFeactalAD(String adMObaKey) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
		HttpClient client = new DefaultHttpClient(httpParameters);
		String Furl = "http://www.admarket.mobi/ftad/apiadreq";
		if(TextUtils.isEmpty(Furl)) {
			Log.w(AlveLinUtil.ALVELIN, "fractal request Fail at URl err:"+Furl);
			// 轮循
			alveLinLayout.rollover();
			return;
		}		
		// Parameters are form-encoded in UTF-8 by UrlEncodedFormEntity.
		HttpPost httpPost = new HttpPost(Furl); 
		ArrayList<NameValuePair> list = getHttpParams(adMObaKey);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				analysisJson(strResult);
				if (ftadAD != null) {
					// Every layout starts with a UTF-8 meta tag and a style that zeroes padding
					// and margins, so the content fills the 320 by 50 box exactly.
					String html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
							+ "<style type='text/css'>"
							+ "*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
					switch (ftadAD.getAdviewtype()) {
					case 1:
						// Text-only layout: the title is HTML-escaped (for example "A&B" becomes
						// "A&amp;B") and centred on one 50px line inside a 320 by 50 box.
						html += String.format("<a href='www.baidu.com'>"
								+ "<div style='width:%dpx;height:%dpx;'>"
								+ "<p style='line-height:%dpx;text-align:center'>%s</p></div></a>",
								320, 50, 50, TextUtils.htmlEncode(ftadAD.getAdtitle()));
						break;
					case 2:
						// Icon plus text: a 45 by 45 image from adviewurl2 floats left with 2px
						// padding, and adviewparam1 follows on a 50px line.
						html += String
								.format("<a href='www.baidu.com'><div style='width:%dpx;height:%dpx;'>"
										+ "<img style='width:%dpx;height:%dpx;"
										+ "float:left;padding:2px' src='%s'></img> <p style='line-height:%dpx;"
										+ "color:#000;"
										+ "'>%s</p></div></a>", 320, 50, 45,
										45, TextUtils.htmlEncode(ftadAD.getAdviewurl2()), 50,
										TextUtils.htmlEncode(ftadAD.getAdviewparam1()));
						break;
					case 3:
						// 图片_图片方式
						
						html += String
						.format("<a href='www.baidu.com'><img width='%d' height='%d' "
								+ "src='%s'></img></a>",
								320, 50, TextUtils.htmlEncode(ftadAD.getAdviewurl1()));
						break;
					case 4:
						// Full-screen ads skip the HTML path; the dialog is built on the handler's
						// thread and reads ftadAD when that runnable runs, not when it is posted.
						alveLinLayout.handler.post(new Runnable() {
							public void run() {
								AlveLinLayout alveLinLayout = alveLinLayoutReference
										.get();
								if (alveLinLayout != null) {
									Activity activity = alveLinLayout.activityReference
											.get();
									if (activity != null) {
										new ShowFullDialog(activity)
												.showFullAdDialog(
														ftadAD.getAdviewurl1(),
														ftadAD.getAdviewparam2(),
														FractalAdapter.this);
									}
								}

							}

						});

						break;
					}
					// Any adviewtype other than 4, including one outside 1 to 4, still posts the
					// HTML, which then holds only the header.
					if (alveLinLayout != null && ftadAD.getAdviewtype() != 4) {
						alveLinLayout.handler.post(new DisplayFractalADRunnable(
								html));
					}
				}
			} else {
				Log.w(AlveLinUtil.ALVELIN,
						"fractal request Fail at StatusCode:"
								+ response.getStatusLine().getStatusCode());
				// 轮循
				alveLinLayout.rollover();

			}
		} catch (Exception e) {
			Log.w(AlveLinUtil.ALVELIN, "fractal request Fail :" + e);
			// 轮循
			alveLinLayout.rollover();

		}
	}

	private ArrayList<NameValuePair> getHttpParams(String adMogaKey) {
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		// For example, a key "k" with ad type 6 sends pid=k, adtype=4 and adclicktype=0,1,2,3,4;
		// deviceos joins "android" and the release, such as "android4.0.3".
		list.add(new BasicNameValuePair("version", "2.0"));
		list.add(new BasicNameValuePair("pid", adMogaKey));
		list.add(new BasicNameValuePair("adtype", adtype));
		list.add(new BasicNameValuePair("adclicktype", adclicktype));
		list.add(new BasicNameValuePair("devicename", Build.MODEL));
		list.add(new BasicNameValuePair("deviceos", "android"
				+ Build.VERSION.RELEASE));

		if (!TextUtils.isEmpty(UA)) {
			list.add(new BasicNameValuePair("deviceua", UA));
		}
		// Device identifiers are added only while the activity is still reachable through the weak
		// reference.
		if (alveLinLayout != null) {
			Activity activity = alveLinLayout.activityReference.get();
			if (activity != null) {
				list.add(new BasicNameValuePair("udid", GetUserInfo
						.getDeviceID(activity)));
				list.add(new BasicNameValuePair("mac", GetUserInfo
						.getIDByMAC(activity)));
				list.add(new BasicNameValuePair("deviceua", GetUserInfo
						.getImei(activity)));				
			}
		}

		return list;
	}

	private void analysisJson(String strResult) {

		// An empty body counts as a failed request, and ftadAD is left as it was.
		if (TextUtils.isEmpty(strResult)) {
			Log.w(AlveLinUtil.ALVELIN, "fractal request Fail at json is null");
			// 轮循
			alveLinLayout.rollover();
			return;
		}
		JSONObject jo0;
		try {
			jo0 = new JSONObject(strResult);
			// The reply must nest ftad, then adcontents, then the adcontent array; a missing level
			// throws JSONException, which is logged and rolled over.
			JSONObject ftad = jo0.getJSONObject("ftad");
			JSONObject adcontents = ftad.getJSONObject("adcontents");
			JSONArray adcontent = adcontents.getJSONArray("adcontent");
			ftadAD = analysisAdcontentJson(adcontent);
		} catch (JSONException e) {
			Log.w(AlveLinUtil.ALVELIN, "fractal analysis json Fail :" + e);
			// 轮循
			alveLinLayout.rollover();

		}
	}

	private Ftad analysisAdcontentJson(JSONArray adcontent) {
		if (adcontent == null | TextUtils.isEmpty(adcontent.toString())
				| adcontent.length() <= 0) {
			// 轮循
			alveLinLayout.rollover();
			return null;
		}

		Ftad ftad = new Ftad();
		try {
			// Only the first element of the array is used; every key below is read with getString
			// or getInt, so any missing one discards the whole ad.
			JSONObject jo = adcontent.getJSONObject(0);
			ftad.setAdviewparam1(jo.getString("adviewparam1"));// 广告视图参数串一
																// 必填
			ftad.setAdviewparam2(jo.getString("adviewparam2"));// 广告视图参数串二
																// 全屏才有
			ftad.setAdviewurl1(jo.getString("adviewurl1"));// 广告视图串一 必填
			ftad.setAdviewurl2(jo.getString("adviewurl2"));// 广告视图串二 选填
			ftad.setAdclicktype(jo.getString("adclicktype"));
			ftad.setAdclickslogan(jo.getString("adclickslogan"));
			ftad.setAdclickurl1(jo.getString("adclickurl1"));
			ftad.setAdclickurl2(jo.getString("adclickurl2"));
			ftad.setAdclickurl3(jo.getString("adclickurl3"));
			ftad.setAdviewtype(jo.getInt("adviewtype"));
			ftad.setAdtitle(jo.getString("adtitle"));
			ftad.setBeacon(jo.getString("beacon"));
			ftad.setAddesc(jo.getString("addesc"));// 文字_文字(图片)方式的副标题
		} catch (JSONException e) {
			Log.w(AlveLinUtil.ALVELIN, "fractal analysis ftad Fail :" + e);
			// 轮循
			alveLinLayout.rollover();
			return null;
		}
		return ftad;
	}

	private class DisplayFractalADRunnable implements Runnable {
		String html;

		public DisplayFractalADRunnable(String html) {
			this.html = html;
		}

		@Override
		public void run() {
			DisplayFractalAD(html);
		}
	}

	/**
	 * Runs on the handler's thread. The WebView is built with JavaScript on and the HTML loaded
	 * with no base URL, but it is not added to the layout here; onPageFinished does that step.
	 */
	public void DisplayFractalAD(String html) {
		if (TextUtils.isEmpty(html)) {
			return;
		}
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}
		Activity activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		Log.d(AlveLinUtil.ALVELIN, "Serving Fractal type: banner");
		bannerView = new WebView(activity);
		bannerView.getSettings().setJavaScriptEnabled(true);
		bannerView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);		
		bannerView.getSettings().setDefaultTextEncodingName("UTF-8");
		bannerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		bannerView.setWebViewClient(new webViewClient());
	}

	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				Log.d(AlveLinUtil.ALVELIN, "Fractal click error alveLinLayout is null");
			} else {
				Context context = alveLinLayout.activityReference.get();
				if (context != null && ftadAD != null) {
					String adClickType = ftadAD.getAdclicktype();
					if (adClickType.equals("0")) { // 无任何动作
					} else if (adClickType.equals("1")) { // 直接跳转
						// Opens the link in AlveLinWebView, falling back to a plain VIEW intent
						// for the same URL if starting that activity throws.
						try {
							Intent intent = new Intent(context, AlveLinWebView.class);
							Bundle extras = new Bundle();
							extras.putString("link", ftadAD.getAdclickurl1());
							intent.putExtras(extras);
							context.startActivity(intent);
						} catch (Exception e) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse(ftadAD.getAdclickurl1());
							intent.setData(content_url);
							context.startActivity(intent);
						}						
					} else if (adClickType.equals("2")) { // 下载类广告
						String countryCode = alveLinLayout.getCountryCode();
						String message, title, yesBtn, noBtn;
						// The comparison ignores case, so "CN" also gets the Chinese dialog text;
						// any other code gets English.
						if (countryCode.equalsIgnoreCase("cn")) {
							title = "提示";
							message = "确定要下载吗?";
							yesBtn = "确认";
							noBtn = "取消";
						} else {
							title = "Message";
							message = "Are you sure you want to download?";
							yesBtn = "OK";
							noBtn = "Cancel";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(message)
								.setTitle(title)
								.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										Intent intent = new Intent();
										intent.setAction("android.intent.action.VIEW");
										Uri content_url = Uri
												.parse(ftadAD.getAdclickurl1());
										intent.setData(content_url);
										context.startActivity(intent);
										// The click is counted only after the user confirms, and
										// after the download URL has been opened.
										sendClick();
									}
								})
								.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();

									}
								});
						builder.create();
						builder.show();
					} else if (adClickType.equals("3")) { // 对话框

						new ShowFullDialog(context).showClickDialog(ftadAD
								.getAdclickurl2());

					} else if (adClickType.equals("4")) { // 呼叫电话
						// Opens the dialer for adclickurl3, then also requests that same URL in
						// the background when it is not empty.
						Intent callIntent = new Intent("android.intent.action.DIAL",
								Uri.parse(ftadAD.getAdclickurl3()));
						context.startActivity(callIntent);
						if (!TextUtils.isEmpty(ftadAD.getAdclickurl3())) {
							loadUrl(ftadAD.getAdclickurl3());
						}
					} else if (adClickType.equals("4.1")) { // 查看地图
					} else if (adClickType.equals("4.2")) { // 发送短信

					}
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Uses the field alveLinLayout set in handle(), not a fresh weak lookup, and posts the
			// banner with the pixel sizes computed there.
			super.onPageFinished(view, url);
			if (ftadAD != null && alveLinLayout != null) {
				alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
						bannerView, 50, px320, px50));
				alveLinLayout.alveLinManager.resetRollover();
				alveLinLayout.rotateThreadedDelayed();
				if (!TextUtils.isEmpty(ftadAD.getBeacon())) {
					loadUrl(ftadAD.getBeacon());// 发送展示信标
				}
			}
		}
	}

	/**
	 * 由UI线程调用（页面加载完成、点击、全屏展示），请求在新线程中发送
	 */
	public void loadUrl(final String adurl) {
		// A new thread per call keeps the blocking GET off the UI thread; the response is ignored
		// and failures are only logged.
		new Thread() {
			public void run() {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(adurl);
				try {
					client.execute(httpGet);
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					Log.e(AlveLinUtil.ALVELIN, "fractal load URL err:" + e);
				}
			}
		}.start();

	}

	private static String getUA(Context context) {
		if (context == null) {
			return "";
		}
		// context is only checked for null; the user agent comes from the static webView, which
		// the constructor assigns before calling this.
		WebSettings webSettings = webView.getSettings();
		String userAgent = webSettings.getUserAgentString();
		return userAgent;
	}
}
