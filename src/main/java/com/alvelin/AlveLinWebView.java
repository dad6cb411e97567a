/*
 * Shows the URL passed in the "link" extra in a full-screen WebView with JavaScript enabled; the
 * plain WebViewClient keeps followed links inside this view instead of handing them to another
 * app.
 */
package com.alvelin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvelin.util.AlveLinUtil;

/**
 * 在应用内打开广告链接，链接由"link"参数传入
 */
public class AlveLinWebView extends Activity {

	public WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String link = getIntent().getStringExtra("link");
		Log.d(AlveLinUtil.ALVELIN, "AlveLinWebView link: " + link);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(link);
	}
}
