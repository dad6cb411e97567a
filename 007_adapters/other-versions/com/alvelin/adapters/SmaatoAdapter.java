/*
 * Requests an HTML banner from a remote ad server and shows it in a WebView inside the shared ad
 * layout. handle does its preparation on the caller's thread: it computes banner sizes and reads
 * the WebView user agent. It then schedules RequestSmaatoRunnable, which reads the ad space and
 * publisher ids from the ration key as JSON and fetches the HTML. The device IP and encoded user
 * agent go into the request URL. The HTML passes through FetchSmaatoRunnable1 to
 * DisplaySmaatoRunnable on the layout's handler, where displaySmaatoAD builds the banner. Links
 * tapped inside it open in the SDK's web view, and any failure rolls the layout over.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinWebView;
import com.alvelin.obj.Extra;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SmaatoAdapter extends AlveLinAdapter {
    /**
     * The four %s slots take, in order, the ad space id, publisher id, device IP and user agent,
     * filled by String.format in RequestSmaatoRunnable.
     */
    private static String APIURL = "http://soma.smaato.net/oapi/reqAd.jsp?adspace=%s&pub=%s&beacon=true&devip=%s&device=%s&dimension=xxlarge&client=client&format=all&response=HTML";
    /**
     * Milliseconds, used for both the connect and socket read timeouts, so each phase may wait up
     * to 30 s.
     */
    private static final int TIMEOUT_TIME = 30000;

    private double density;
    private double px50;
    private double px320;

    /**
     * webView exists only to read the default user agent. bannerView holds the ad on screen.
     * finish clears both.
     */
    private WebView webView;
    private WebView bannerView;
    private String device;
    
    Extra extra;

    public SmaatoAdapter(AlveLinLayout alveLinLayout, Ration ration) {
        super(alveLinLayout, ration);
        // Created in the constructor, so the activity must still be present. getUA reads its
        // settings later.
        webView = new WebView(alveLinLayout.activityReference.get());
    }

    @Override
    public void handle() {
        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null) {
            return;
        }
        density = AlveLinUtil.density;
        px50 = AlveLinUtil.convertToScreenPixels(50, density);
        px320 = AlveLinUtil.convertToScreenPixels(320, density);
        
        extra = alveLinLayout.extra;
        // WebView只能在UI线程使用，请求前在此取UA
        device = getUA(alveLinLayout.activityReference.get());
        
        // Everything the request needs is stored in fields before scheduling, so the runnable
        // reads device from the adapter rather than touching a WebView.
        alveLinLayout.scheduler.schedule(new RequestSmaatoRunnable(
                this, ration), 0, TimeUnit.SECONDS);

    }

    @Override
    public void click() {
        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null) {
            return;
        }
        // Only counts the click. Navigation is handled by the banner's WebViewClient.
        alveLinLayout.countClick();
    }
    @Override
	public void finish() {
    	Log.d(AlveLinUtil.ALVELIN, "Smaato Finished");
    	
    	if(null != webView) {
        	webView.clearView();
    	}
    	
    	if(null != bannerView) {
        	bannerView.clearView();
    	}
	}
    private class RequestSmaatoRunnable implements Runnable {

        private SmaatoAdapter smaatoAdapte;
        private Ration ration;

        public RequestSmaatoRunnable(SmaatoAdapter smaatoAdapte,
                Ration ration) {
            this.smaatoAdapte = smaatoAdapte;
            this.ration = ration;
        }

        @Override
        public void run() {

            AlveLinLayout alveLinLayout = smaatoAdapte.alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                Log.e(AlveLinUtil.ALVELIN, "Request Smaato alveLinLayout=null");
                return;
            }

            JSONObject json = null;
            String AdSpaceId = null;
            String PublisherId = null;
            String devip = null;
            String device = null;

            String url = null;
            try {
                json = new JSONObject(ration.key);
                AdSpaceId = json.getString("AdSpaceId");
                PublisherId = json.getString("PublisherId");
                devip = encodeInfo(getLocalIPAddress());
                device = smaatoAdapte.device;
                url = String.format(APIURL, AdSpaceId, PublisherId, devip, device);
            } catch (Exception e) {
                alveLinLayout.rollover();
                Log.e(AlveLinUtil.ALVELIN,
                        "Smaato parse JSON or Stringformat err :" + e);
            }

            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        TIMEOUT_TIME);
                HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                if (TextUtils.isEmpty(url)) {
                	return;
                }
                HttpGet req = new HttpGet(url);
                HttpResponse resp = httpclient.execute(req);
                // A 200 reply hands the HTML on, whatever its length. Any other status rolls over.
                if (resp.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = resp.getEntity();
                    String html = EntityUtils.toString(entity);

                    // Scheduled again on the scheduler rather than posted directly.
                    // FetchSmaatoRunnable1 then posts the display to the handler.
                    alveLinLayout.scheduler.schedule(
                            new FetchSmaatoRunnable1(smaatoAdapte, html), 0,
                            TimeUnit.SECONDS);
                } else {
                    alveLinLayout.rollover();
                    return;
                }
            } catch (Exception e) {
                alveLinLayout.rollover();
                Log.e(AlveLinUtil.ALVELIN, "Smaato request err:" + e);
            }
        }

    }

    /**
     * Returns the first non-loopback address found, IPv4 or IPv6 in enumeration order. Returns ""
     * when there is none or enumeration throws.
     */
    private String getLocalIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Error", ex.toString());
        }
        return "";
    }

    public void displaySmaatoAD(String html) {

        AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
        if (alveLinLayout == null)
            return;
        Activity activity = alveLinLayout.activityReference.get();
        if (activity == null)
            return;

        Log.d(AlveLinUtil.ALVELIN, "Serving Smaato type: banner");
        bannerView = new WebView(activity);
        bannerView.getSettings().setJavaScriptEnabled(true);
        // Any width="300" attribute in the markup becomes 320 to match the slot. The prepended
        // style removes default margins and padding so the ad sits flush.
        html = html.replace("width=\"300\"", "width=\"320\"");
        bannerView.loadData("<style> *{margin: 0px; padding: 0px;}</style>"
                + html, "text/html", "UTF-8");
        bannerView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        bannerView.setWebViewClient(new webViewClient());
        // Posted with the pixel sizes computed in handle, e.g. 640×100 at density 2. The next
        // rotation is scheduled right after.
        alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout,
                bannerView, 35, (int) px320, (int) px50));
        alveLinLayout.alveLinManager.resetRollover();
        alveLinLayout.rotateThreadedDelayed();

    }

    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
            if (alveLinLayout == null) {
                Log.d(AlveLinUtil.ALVELIN, "Smaato click error alveLinLayout is null");
            } else {
                Context context = alveLinLayout.activityReference.get();
                Intent intent = new Intent(context,
                        AlveLinWebView.class);
                Bundle extras = new Bundle();
                extras.putString("link", url);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
            return true;
        }
    }

    private class FetchSmaatoRunnable1 implements Runnable {
        private SmaatoAdapter smaatoAdapter;
        private String html;

        public FetchSmaatoRunnable1(SmaatoAdapter smaatoAdapter, String html) {
            this.smaatoAdapter = smaatoAdapter;
            this.html = html;
        }

        @Override
        public void run() {
            AlveLinLayout alveLinLayout = smaatoAdapter.alveLinLayoutReference
                    .get();
            if (alveLinLayout == null) {
                return;
            }
            alveLinLayout.handler.post(new DisplaySmaatoRunnable(smaatoAdapter,
                    html));
        }

    }

    private class DisplaySmaatoRunnable implements Runnable {

        private SmaatoAdapter smaatoAdapter;
        private String html;

        public DisplaySmaatoRunnable(SmaatoAdapter smaatoAdapter, String html) {
            this.smaatoAdapter = smaatoAdapter;
            this.html = html;
        }

        // Display the ad!
        @Override
        public void run() {
            smaatoAdapter.displaySmaatoAD(html);
        }

    }

    /**
     * Returns "" without a context. Otherwise returns the WebView's default user agent,
     * URL-encoded so it fits inside the query string.
     */
    private String getUA(Context context) {
        if (context == null) {
            return "";
        }
        WebSettings ws = webView.getSettings();
        String ua = ws.getUserAgentString();
        return encodeInfo(ua);
    }

    /**
     * URL-encodes with UTF-8 and returns the input unchanged if that encoding is reported
     * unsupported.
     */
    private static String encodeInfo(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
