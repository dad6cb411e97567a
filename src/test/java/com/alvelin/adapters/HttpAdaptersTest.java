/*
 * Launches layouts whose served rations reach two HTTP networks, types 25 and 51, and checks the
 * requests the test server recorded, along with what the layout shows. image and html read the
 * shown ad by walking the view tree with find. touch sends a click, and assertLinkOpened checks
 * the in-app browser Intent that the click starts.
 */
package com.alvelin.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alvelin.AlveLinWebView;
import com.alvelin.Host;
import com.alvelin.HostCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AdServer;

/** The networks reached over HTTP, Casee (25) and Suizong (51), against the stand-in server. */
public class HttpAdaptersTest extends HostCase {



	/** Suizong has no ad for its appkey and rolls over; Casee shows its served image, a click counts and opens its link. */
	@Test
	public void caseeShowsServedAdAndClickOpensLink() throws Exception {
		activity = Host.launch("http0001", 1, true);
		assertTrue(Host.await(() -> image(activity.layout) != null, 20000));
		// Type 51 sends its app key in an appkey header, not in the query.
		assertEquals("unknown-app", server.hits("/mobile/ADServerGetAPI").get(0).headers.get("appkey"));
		AdServer.Hit request = server.hits("/mo/Mogo.ad").get(0);
		assertEquals("casee-demo", request.get("appid"));
		// Only the presence of mac is checked; its value is not fixed by the test.
		assertTrue(request.query.containsKey("mac"));
		// The served image is fetched exactly once.
		assertEquals(1, server.hits("/mo/logo.png").size());

		touch();
		// The layout counts the click on the server with the ration's type as the type parameter.
		assertTrue(Host.await(() -> server.hits("/count/click").size() == 1, 20000));
		assertEquals("25", server.hits("/count/click").get(0).get("type"));
		assertLinkOpened("http://wap.casee.cn/mo/land?adid=casee-casee-demo");
	}

	/** Casee has no ad for its appid and rolls over; Suizong shows the served HTML, its show and click calls reach the server. */
	@Test
	public void suizongShowsServedHtmlAndReportsShowAndClick() throws Exception {
		activity = Host.launch("http0002", 1, true);
		assertTrue(Host.await(() -> html(activity.layout).contains("Suizong demo ad"), 20000));
		// Type 25 was asked first with appid unknown-app before the rollover to type 51.
		assertEquals("unknown-app", server.hits("/mo/Mogo.ad").get(0).get("appid"));
		assertTrue(Host.await(() -> server.hits("/mobile/ADServerShowAPI").size() == 1, 20000));
		assertEquals("suizong-suizong-demo", server.hits("/mobile/ADServerShowAPI").get(0).headers.get("adid"));

		touch();
		// Both the network's own click call and the layout's click count must arrive before either
		// is checked.
		assertTrue(Host.await(() -> server.hits("/mobile/ADServerClickAPI").size() == 1 && server.hits("/count/click").size() == 1, 20000));
		assertEquals("suizong-demo", server.hits("/mobile/ADServerClickAPI").get(0).headers.get("appkey"));
		assertEquals("51", server.hits("/count/click").get(0).get("type"));

		WebView webView = find(activity.layout, WebView.class);
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html(activity.layout));
		assertTrue(link.find());
		// Robolectric does not follow links, so the WebView client is called by hand with the ad's
		// href; the layout must turn it into the in-app browser Intent.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
		assertLinkOpened("http://api.suizong.com/mobile/land?adid=suizong-suizong-demo");
	}

	/** Suizong grants an ad but its body request fails: the layout rolls over to Casee instead of stopping. */
	@Test
	public void suizongBodyFailureRollsOver() throws Exception {
		// Only the body request fails while the grant still succeeds, so the rollover here follows
		// a failure after an ad was granted.
		server.fail("/mobile/ADServerGetBodyAPI");
		activity = Host.launch("http0003", 1, true);
		assertTrue(Host.await(() -> image(activity.layout) != null, 20000));
		assertEquals(1, server.hits("/mobile/ADServerGetBodyAPI").size());
		// No show call is made for an ad whose body never arrived.
		assertTrue(server.hits("/mobile/ADServerShowAPI").isEmpty());
	}

	private void touch() {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at (10, 10) is sent; the tests rely on the layout counting a click on
		// the down event alone.
		activity.layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private void assertLinkOpened(String link) throws Exception {
		// Consumes the next started Activity, so each click is checked once; if none was started,
		// the null intent fails with an exception rather than an assertion.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlveLinWebView.class.getName(), intent.getComponent().getClassName());
		assertEquals(link, intent.getStringExtra("link"));
	}

	private static ImageView image(ViewGroup group) {
		ImageView view = find(group, ImageView.class);
		// An ImageView counts only once it has a drawable, so the awaits wait for the image to
		// load, not just for the view to be added.
		return view != null && view.getDrawable() != null ? view : null;
	}

	private static String html(ViewGroup group) {
		WebView view = find(group, WebView.class);
		// Returns the data of the last loadDataWithBaseURL call, or empty rather than null, so
		// callers can call contains directly.
		return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Depth-first search that returns the first view of the type; WebView subtrees are skipped
	 * although WebView is a ViewGroup, so an ImageView inside a WebView is never found.
	 */
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof ViewGroup && !(child instanceof WebView)) {
				T found = find((ViewGroup) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
