/*
 * Shows an ad obtained through the layout's manager in one of five forms chosen by
 * publicCustom.type: HTML or a GIF in a WebView, a plain banner image, a full-size image with a
 * close button, or an icon with text on a coloured background. handle schedules
 * FetchPublicRunnable, which gets the PublicCustom off the UI thread and then posts
 * DisplayPublicRunnable back to the layout's handler. Image forms are pushed straight away.
 * WebView forms are pushed from onPageFinished, racing a 15-second Timer that stops loading and
 * rotates on. A click either shows a detail dialog or downloads, or opens the link in
 * AlveLinWebView or in another app, and may start CountService to watch for the install.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinWebView;
import com.alvelin.CountService;
import com.alvelin.ShowInfoDialog;
import com.alvelin.obj.PublicCustom;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PublicCustomAdapter extends AlveLinAdapter {

	/**
	 * 15,000 ms, the limit for a WebView ad to finish loading before WebViewTimeoutTask moves on.
	 */
	private final int					TIME_WEBLOADOUT			= 1000 * 15;				// 15s的超时时间

	/**
	 * Set on the scheduler thread by FetchPublicRunnable and read on the UI thread by
	 * displayPublicCustom and click.
	 */
	private PublicCustom				publicCustom;

	/**
	 * Replaced by every new MyWebViewClient, so only the most recent timer can be cancelled
	 * through this field.
	 */
	private Timer						timeOutConTimer;
	/**
	 * Hides the base class's ration field with the same object; the code in this class reads this
	 * one.
	 */
	private Ration						ration;
	/**
	 * Kept so the timeout task can stop a page that is still loading.
	 */
	private WebView						webViewParent;

	public PublicCustomAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
		this.ration = ration;
	}

	@Override
	public void handle() {
		// Getting the PublicCustom involves http processing which cannot be done directly in the handler's thread.
		// Therefore it is fetched on the layout's scheduler
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			Log.w(AlveLinUtil.ALVELIN, "handle AlveLinLayout reference fail AlveLin will sleep");
			return;
		}
		// A delay of 0 seconds runs the fetch as soon as the scheduler thread is free.
		alveLinLayout.scheduler.schedule(new FetchPublicRunnable(this), 0, TimeUnit.SECONDS);
	}

	public void displayPublicCustom() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		Activity activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		// Now that we're back in the UI thread, serve the appropriate custom
		final double density = AlveLinUtil.density;

		// 根据密度转换常数
		final double extraLogoSize = AlveLinUtil.convertToScreenPixels(50, density);
		// Pixel sizes converted from dp: 50 for the banner and icon-view height, 42 for the icon,
		// 20 for the highlight strip, and 4 for the icon margin.
		final double extraLogoContentSize = AlveLinUtil.convertToScreenPixels(42, density);
		final double extraLogoHighlightSize = AlveLinUtil.convertToScreenPixels(20, density);
		final double extraLogoContentPadding = AlveLinUtil.convertToScreenPixels(4, density);

		// Types 6 and 7 return early because their view is pushed later by MyWebViewClient; the
		// other forms break to the shared tail, while a missing image or an unknown type returns
		// without reaching it.
		switch (publicCustom.type) {
		case 6: // html
			Log.d(AlveLinUtil.ALVELIN, "Serving custom type: html");
			if (publicCustom.adText == null || publicCustom.adText.equals("")) {
				Log.w(AlveLinUtil.ALVELIN, "html content is null or length is 0");
				alveLinLayout.rollover();
				return;
			}
			webViewParent = new WebView(activity);
			WebSettings settings = webViewParent.getSettings();
			// JavaScript and automatic window opening are enabled so scripted HTML ads can run;
			// loadData renders adText directly, with no base URL.
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setJavaScriptEnabled(true);
			webViewParent.setVerticalScrollBarEnabled(false);
			webViewParent.setHorizontalScrollbarOverlay(false);
			// Creating MyWebViewClient also starts the 15-second timeout, which is why it is set
			// before loadData.
			webViewParent.setWebViewClient(new MyWebViewClient(this));
			webViewParent.loadData(publicCustom.adText, "text/html", "UTF-8");
			// the view is pushed once the page has finished loading
			return;
		case 7: // gif
			Log.d(AlveLinUtil.ALVELIN, "Serving custom type: gif");
			if (publicCustom.imageLink == null || publicCustom.imageLink.equals("")) {
				Log.w(AlveLinUtil.ALVELIN, "gif image link is null or length is 0");
				alveLinLayout.rollover();
				return;
			}
			webViewParent = new WebView(activity);
			webViewParent.setVerticalScrollBarEnabled(false);
			webViewParent.setHorizontalScrollbarOverlay(false);
			webViewParent.setWebViewClient(new MyWebViewClient(this));
			StringBuilder sb = new StringBuilder();
			sb.append("<body style=\"padding:0; margin:0\"><img src=\"");
			// htmlEncode escapes the link so that quotes or angle brackets cannot end the src
			// attribute; the image is drawn at a fixed 320 × 50 with no page margin.
			sb.append(TextUtils.htmlEncode(publicCustom.imageLink));
			sb.append("\" width=320 height=50 border=0 align=\"middle\" /></body>");
			webViewParent.loadData(sb.toString(), "text/html", "UTF-8");
			return;
			
		case 1: // ad just a banner
			Log.d(AlveLinUtil.ALVELIN, "Serving custom type: banner");
			RelativeLayout bannerView = new RelativeLayout(activity);

			// The banner view is created before this check and is simply dropped when there is no
			// image.
			if (publicCustom.image == null) {
				alveLinLayout.rollover();
				return;
			}

			ImageView bannerImageView = new ImageView(activity);
			bannerImageView.setImageDrawable(publicCustom.image);
			bannerImageView.setScaleType(ScaleType.CENTER_CROP);

			LayoutParams bannerViewParams = new LayoutParams(LayoutParams.FILL_PARENT, (int) extraLogoSize);
			bannerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			bannerView.addView(bannerImageView, bannerViewParams);

			alveLinLayout.pushSubView(bannerView, ration.type);
			break;

		case 3: // ad is a full-screen image ad with a close button
			Log.d(AlveLinUtil.ALVELIN, "Serving custom type: full");
			final RelativeLayout fullView = new RelativeLayout(activity);
			fullView.setBackgroundColor(Color.BLACK);

			// Unlike the other image forms, a missing image here rotates immediately instead of
			// rolling over.
			if (publicCustom.image == null) {
				alveLinLayout.rotateThreadedNow();
				return;
			}

			ImageView fullImageView = new ImageView(activity);
			fullImageView.setImageDrawable(publicCustom.image);
			LayoutParams fullViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			fullViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			ImageButton closeButton = new ImageButton(activity);
			closeButton.setBackgroundResource(android.R.drawable.ic_delete);

			fullView.addView(fullImageView, fullViewParams);
			fullView.addView(closeButton);

			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only hides the full view in place; it stays in the layout and nothing else
					// is notified.
					fullView.setVisibility(View.GONE);
				}
			});
			alveLinLayout.pushSubView(fullView, ration.type);
			break;

		case 2: // ad is a bigger icon ad with background color
			Log.d(AlveLinUtil.ALVELIN, "Serving custom type: icon");
			RelativeLayout iconView = new RelativeLayout(activity);

			if (publicCustom.image == null) {
				alveLinLayout.rollover();
				return;
			}

			// Fixes the icon view to the full width at the 50 dp banner height.
			iconView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) extraLogoSize));

			ImageView highLightImageView = new ImageView(activity);
			// The background and text colours come from the layout's extra settings.
			int rgb = Color.rgb(alveLinLayout.extra.bgRed, alveLinLayout.extra.bgGreen, alveLinLayout.extra.bgBlue);
			// A vertical white gradient running from alpha 100 down to fully transparent, laid
			// over the top 20 dp as a gloss.
			GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { Color.argb(100, 255, 255, 255), Color.argb(0, 255, 255, 255) });

			RelativeLayout.LayoutParams highlightImageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) extraLogoHighlightSize);
			highLightImageView.setBackgroundDrawable(gd);
			iconView.addView(highLightImageView, highlightImageParams);
			iconView.setBackgroundColor(rgb);

			ImageView iconImageView = new ImageView(activity);
			iconImageView.setImageDrawable(publicCustom.image);
			// The fixed id lets the text be placed RIGHT_OF the icon inside this RelativeLayout.
			iconImageView.setId(10);

			LayoutParams iconViewParams = new LayoutParams((int) extraLogoContentSize, (int) extraLogoContentSize);
			iconViewParams.setMargins((int) extraLogoContentPadding, (int) extraLogoContentPadding, (int) extraLogoContentPadding, (int) extraLogoContentPadding);
			iconView.addView(iconImageView, iconViewParams);

			TextView tv = new TextView(activity);
			// A null or empty description is replaced with a placeholder so the text view is never
			// blank; this also overwrites publicCustom.adText.
			try{
				if (TextUtils.isEmpty(publicCustom.adText)){
					publicCustom.adText = "Haven't description!";
				}
			}catch (Exception e) {
				publicCustom.adText = "Haven't description!";
			}
			tv.setText(publicCustom.adText);
			tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			tv.setTextColor(Color.rgb(alveLinLayout.extra.fgRed, alveLinLayout.extra.fgGreen, alveLinLayout.extra.fgBlue));
			tv.setMaxLines(2);
			tv.setTextSize(16);
			// The text fills the space to the right of the icon, centred vertically, and is capped
			// at two lines.
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			textViewParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			iconView.addView(tv, textViewParams);
			alveLinLayout.pushSubView(iconView, ration.type);
			break;

		default:
			Log.w(AlveLinUtil.ALVELIN, "Unknown custom type!");
			alveLinLayout.rotateThreadedNow();
			return;
		}
		// Shared tail for the image forms: the Drawable reference is dropped now that the view
		// holds it, the rollover state is reset, and the next rotation is scheduled.
		publicCustom.image = null;
		alveLinLayout.alveLinManager.resetRollover();
		alveLinLayout.rotateThreadedDelayed();
	}

	// 异步获取PublicCustom Runnable
	private static class FetchPublicRunnable implements Runnable {
		private PublicCustomAdapter	publicCustomAdapter	= null;

		public FetchPublicRunnable(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}

		public void run() {
			AlveLinLayout alveLinLayout = publicCustomAdapter.alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			// A blocking fetch keyed by the ration's nid, type and bf; a null result rolls over
			// directly from this scheduler thread.
			publicCustomAdapter.publicCustom = alveLinLayout.alveLinManager.getPublicCustom(publicCustomAdapter.ration.nid, publicCustomAdapter.ration.type, publicCustomAdapter.ration.bf);

			if (publicCustomAdapter.publicCustom == null) {
				Log.w(AlveLinUtil.ALVELIN, "getPublicCustom fail publicCustom is null");
				alveLinLayout.rollover();
				return;
			}
			alveLinLayout.handler.post(new DisplayPublicRunnable(publicCustomAdapter));
		}
	}

	// 当异步获取PublicCustom返回时， 启动该类
	private static class DisplayPublicRunnable implements Runnable {
		private PublicCustomAdapter	publicCustomAdapter	= null;

		public DisplayPublicRunnable(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}

		public void run() {
			publicCustomAdapter.displayPublicCustom();
		}
	}

	@Override
	public void finish() {
		Log.d(AlveLinUtil.ALVELIN, "Ad Finished");
	}

	@Override
	public void click() {
		// Does nothing but log unless an ad with a link has been loaded.
		if (publicCustom != null && publicCustom.link != null) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			// The layout's Activity is used to read the orientation and to start activities and
			// services.
			Context context = alveLinLayout.activityReference.get();

			boolean isH = false;
			// linkType 2 takes the app path, either a detail dialog or a direct download; any
			// other link type counts an external click and opens the link.
			if (publicCustom.linkType == 2) {
				// The orientation decides the dialog layout; any orientation other than landscape
				// keeps the portrait layout.
				int ori = context.getResources().getConfiguration().orientation;

				if (ori == Configuration.ORIENTATION_LANDSCAPE) {
					isH = true;
				} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
					isH = false;
				}

				if (alveLinLayout.alveLinListener != null) {
					alveLinLayout.alveLinListener.onClickAd();
				}

				// launchType 2 downloads straight away, while any other value shows the detail
				// dialog first; both paths then start install tracking.
				if (publicCustom.launchType == 2) {
					alveLinLayout.downloadAPK(alveLinLayout.activeRation.type, publicCustom.cid, publicCustom.link, publicCustom.appName);
					startService(alveLinLayout, ration.type);
				} else {
					// 类型9的对话框以广告的nid为id
					String id = alveLinLayout.activeRation.type == 9 ? alveLinLayout.activeRation.nid : publicCustom.cid;
					ShowInfoDialog sid = new ShowInfoDialog(alveLinLayout.activeRation.type, id, alveLinLayout, context, publicCustom.appIcon, publicCustom.appName, publicCustom.appDes,
							publicCustom.imageUrlList, publicCustom.link, isH);
					sid.show();
					startService(alveLinLayout, ration.type);
				}
				return;
			} else {
				if (alveLinLayout.alveLinListener != null) {
					alveLinLayout.alveLinListener.onClickAd();
				}
				// The flags 1, 0, 0 record a plain click, unlike the favourite count in
				// ShowInfoDialog.
				alveLinLayout.countExClick(alveLinLayout.activeRation.type, publicCustom.cid, 1, 0, 0);
				// linkType 1 opens the link inside the app; any other value hands it, in a new
				// task, to whichever app handles ACTION_VIEW.
				if (publicCustom.linkType == 1) {
					Intent intent = new Intent(context, AlveLinWebView.class);
					Bundle bundle = new Bundle();

					bundle.putString("link", publicCustom.link);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(publicCustom.link));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		} else {
			Log.w(AlveLinUtil.ALVELIN, "In onInterceptTouchEvent(), but custom.link is null");
		}
	}

	/**
	 * An inner class, so it can reach timeOutConTimer and webViewParent of the adapter that
	 * created it through MyWebViewClient.
	 */
	private class WebViewTimeoutTask extends TimerTask {
		PublicCustomAdapter	publicCustomAdapter;

		public WebViewTimeoutTask(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}

		/**
		 * Runs on the Timer's own thread after 15 seconds, unless onPageFinished cancelled the
		 * timer first.
		 */
		public void run() {
			AlveLinLayout alveLinLayout = publicCustomAdapter.alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				Log.w(AlveLinUtil.ALVELIN, "publiccustom webView load timeout");
				// 计时线程已无用，结束它
				timeOutConTimer.cancel();
				// 停止webView的请求（WebView只能在UI线程调用）
				alveLinLayout.handler.post(new Runnable() {
					public void run() {
						if(webViewParent != null){
							webViewParent.stopLoading();
						}
					}
				});
				// Moves on to the next ration without waiting for the posted stopLoading to run.
				alveLinLayout.rotateThreadedNow();
			} else {
				Log.w(AlveLinUtil.ALVELIN, "WebViewTimeoutTask AlveLinLayout reference fail AlveLin will sleep");
			}
		}
	}

	private void startService(AlveLinLayout alveLinLayout,int rationType) {
		// Install tracking happens only when al is 1, and never for ration types 45 and 9.
		if (publicCustom.al == 1) {
			if(rationType == 45 || rationType == 9){
				return;
			}
			Activity context = alveLinLayout.activityReference.get();
			Intent intent = new Intent(context, CountService.class);
			intent.putExtra("package_name", publicCustom.pn);
			// The click time becomes package_time, so CountService only counts an install whose
			// first-install time is later than this click.
			intent.putExtra("package_time", System.currentTimeMillis());
			intent.putExtra("appid", alveLinLayout.alveLinManager.keyAlveLin);
			intent.putExtra("cid", publicCustom.cid);
			intent.putExtra("uuid", alveLinLayout.alveLinManager.deviceIDHash);
			intent.putExtra("country", alveLinLayout.getCountryCode());
			intent.putExtra("adtype", publicCustom.type + "");
			intent.putExtra("type", ration.type + "");
			// These extras match the names CountService reads to build the activation URL; adtype
			// and type are sent as strings.
			intent.putExtra("actype", "3");
			context.startService(intent);
		}
	}
	
	/**
	 * Web请求监听者
	 */
	private class MyWebViewClient extends WebViewClient {
		PublicCustomAdapter	publicCustomAdapter;

		public MyWebViewClient(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;

			// Each client starts its own Timer when it is constructed and stores it in the
			// adapter's field, so the timeout runs from the moment the WebView is set up.
			timeOutConTimer = new Timer();
			WebViewTimeoutTask task = publicCustomAdapter.new WebViewTimeoutTask(publicCustomAdapter);
			timeOutConTimer.schedule(task, TIME_WEBLOADOUT);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(AlveLinUtil.ALVELIN, "PublicCustom webView load finished");
			// Cancelling first keeps the timeout from firing after a successful load.
			if (timeOutConTimer != null) {
				timeOutConTimer.cancel();
			}

			AlveLinLayout alveLinLayout = publicCustomAdapter.alveLinLayoutReference.get();
			if (alveLinLayout != null) {
				// The WebView is pushed only after it has loaded, so a half-rendered ad is never
				// shown.
				alveLinLayout.pushSubView(view, publicCustomAdapter.ration.type);
				alveLinLayout.alveLinManager.resetRollover();
				alveLinLayout.rotateThreadedDelayed();
			} else {
				Log.w(AlveLinUtil.ALVELIN, "onPageFinished AlveLinLayout reference fail AlveLin will sleep");
			}
			super.onPageFinished(view, url);
		}
	}

}
