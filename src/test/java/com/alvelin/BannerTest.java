/*
 * Runs the banner layout end to end. Each test launches the example activity with a key, ad type
 * and express flag, and lets Host.await pump the main looper. It then checks what the layout
 * shows, the hits the AdServer recorded, cached preferences and the activity's event list.
 * HostCase starts a fresh server before each test and stops the activity after it, so tests that
 * relaunch must stop the old activity and call AlveLinManager.clear themselves.
 */
package com.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;

import com.alvelin.util.AlveLinUtil;
import com.example.alvelindemo.ExampleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.Collections;
import java.util.List;

import standin.AdServer;

/** The banner core, run through the example host app against the stand-in ad server. */
public class BannerTest extends HostCase {



	/**
	 * Stores the activity in the inherited field so stopBanner can stop it, and fails the test
	 * unless a network placeholder shows within WAIT.
	 */
	private ExampleActivity launch(String key, int adType, boolean express) throws Exception {
		activity = Host.launch(key, adType, express);
		assertTrue("an ad shows", Host.await(() -> !Host.shown(activity.layout).isEmpty(), WAIT));
		return activity;
	}

	/**
	 * Sends only an ACTION_DOWN at (10, 10) through the layout's dispatch;
	 * touchCountsOneClickPerAd shows that this alone counts as a tap.
	 */
	private void touch() {
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
		activity.layout.dispatchTouchEvent(down);
	}

	@Test
	public void bannerFromServerIsCachedAndRotates() throws Exception {
		launch("banner01", 1, false);
		assertTrue(Host.shown(activity.layout).contains("demo-app-"));
		// Ad type 1 is sent as client 2 on the first config fetch, while
		// fullScreenLayoutShowsItsAd sees type 6 sent as 128.
		assertEquals("country and client type", "us", server.hits("/config").get(0).get("country"));
		assertEquals("2", server.hits("/config").get(0).get("client"));
		// The configuration is cached in a preference file named after the key, under an entry
		// whose name starts with the key.
		String cached = RuntimeEnvironment.getApplication().getSharedPreferences("banner01", Context.MODE_PRIVATE).getString("banner011enconfig", "");
		assertTrue("configuration cached", cached.contains("baidu-1"));
		// Taking the count first means only a request made after launch can end the wait, which
		// proves a second rotation happened.
		int requests = server.hits("/count/request").size();
		assertTrue("rotates after cycle_time", Host.await(() -> server.hits("/count/request").size() > requests, WAIT));
	}

	@Test
	public void bannerShowsWithoutThePhoneStatePermission() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		launch("banner01", 1, false);
		assertTrue(Host.shown(activity.layout).contains("demo-app-"));
	}

	@Test
	public void offlineFileWhenEveryServerFails() throws Exception {
		// changeURL must run again because the URL templates are built from servers only there;
		// Host.reset restores both before the next test.
		AlveLinUtil.servers = "http://localhost:9,http://localhost:9";
		AlveLinUtil.changeURL(0, 0);
		launch("demo0001", 1, false);
		assertTrue(Host.shown(activity.layout).contains("offline-app"));
	}

	@Test
	public void expressStartUsesAssetOrCacheAndRefreshes() throws Exception {
		// Three launches: an express launch with config failing shows the bundled offline file, a
		// normal launch then fills the cache, and a last express launch serves the cache first and
		// refreshes with its timestamp.
		server.fail("/config");
		launch("demo0001", 1, true);
		assertTrue("asset at once", Host.shown(activity.layout).contains("offline-app"));
		assertTrue("refreshed in the background", Host.await(() -> server.hits("/config").size() > 0, WAIT));
		Host.stop(activity);
		// clear forgets the library's process-wide state, so the relaunch behaves like a fresh
		// process.
		AlveLinManager.clear();
		server.heal();
		activity = Host.launch("demo0001", 1, false);
		// the layout takes the configuration only once the fetch has stored and parsed it all
		assertTrue("cached", Host.await(() -> activity.layout.extra != null && RuntimeEnvironment.getApplication().getSharedPreferences("demo0001", Context.MODE_PRIVATE).contains("demo00011encountryCode"), WAIT));
		Host.stop(activity);
		AlveLinManager.clear();
		// After reset, the first /config hit read below is this launch's refresh, which must carry
		// the cached timestamp 1.
		server.reset();
		activity = Host.launch("demo0001", 1, true);
		assertTrue(Host.await(() -> activity.layout.extra != null, WAIT));
		assertEquals("cache at once", "baidu-1", activity.layout.alveLinManager.rationsList.get(0).nid);
		assertTrue("refreshed with the cache's timestamp", Host.await(() -> server.hits("/config").size() > 0, WAIT));
		assertEquals("1", server.hits("/config").get(0).get("timestamp"));
	}

	@Test
	public void fullScreenLayoutShowsItsAd() throws Exception {
		launch("banner01", 6, false);
		assertEquals("128", server.hits("/config").get(0).get("client"));
		assertTrue(Host.shown(activity.layout).contains("demo-full"));
	}

	@Test
	public void failingNetworkRollsOverInPriorityOrder() throws Exception {
		launch("rollover01", 1, false);
		assertTrue(Host.shown(activity.layout).contains("good-app"));
		// Exactly two request counts are expected, naming the empty network first and the good one
		// second, which shows priority order.
		assertTrue(Host.await(() -> server.hits("/count/request").size() == 2, WAIT));
		List<AdServer.Hit> requests = server.hits("/count/request");
		assertEquals("empty", requests.get(0).get("nid"));
		assertEquals("good", requests.get(1).get("nid"));
	}

	@Test
	public void stoppedLayoutLeavesNoSchedulerThread() throws Exception {
		launch("rollover01", 1, false);
		Host.stop(activity);
		// Hiding the layout must let the schedulers of both the layout and the manager drain to
		// zero threads; making it visible again must restart rotation.
		assertTrue(Host.await(() -> activity.layout.scheduler.getPoolSize() == 0 && activity.layout.alveLinManager.scheduler.getPoolSize() == 0, WAIT));
		activity.layout.setVisibility(View.VISIBLE);
		int requests = server.hits("/count/request").size();
		assertTrue("rotates again", Host.await(() -> server.hits("/count/request").size() > requests, WAIT));
	}

	@Test
	public void allNetworksFailingCountsNoFillAndRetries() throws Exception {
		// Calls Host.launch directly because no ad ever shows here; no fill appears as
		// onFailedReceiveAd plus a blank count for the key.
		activity = Host.launch("allfail01", 1, false);
		assertTrue(Host.await(() -> activity.events.contains("onFailedReceiveAd") && server.hits("/count/blank").size() > 0, WAIT));
		assertEquals("allfail01", server.hits("/count/blank").get(0).get("appid"));
		int requests = server.hits("/count/request").size();
		assertTrue("retries after cycle_time", Host.await(() -> server.hits("/count/request").size() > requests, WAIT));
	}

	@Test
	public void unsentCountIsKeptAndUploadedAfterNextFetch() throws Exception {
		// Three launches: impressions fail to send and are kept, the next launch's upload to
		// /record fails and the backup survives, and the third launch uploads it. The second
		// /record body must hold the key and a one-digit impression count from 1 to 9.
		server.fail("/count/impression");
		launch("banner01", 1, false);
		assertTrue(Host.await(() -> server.hits("/count/impression").size() > 0, WAIT));
		Thread.sleep(500);
		Host.stop(activity);
		server.heal();
		// an upload that fails keeps the backup for the next fetch
		server.fail("/record");
		AlveLinManager.clear();
		launch("banner01", 1, false);
		assertTrue("upload failed", Host.await(() -> server.hits("/record").size() > 0, WAIT));
		Thread.sleep(500);
		Host.stop(activity);
		server.heal();
		AlveLinManager.clear();
		launch("banner01", 1, false);
		assertTrue("uploaded at the next fetch", Host.await(() -> server.hits("/record").size() > 1, WAIT));
		String data = AdServer.parse(server.hits("/record").get(1).body).get("data");
		assertTrue(data, data.contains("<Aid>banner01</Aid>") && data.matches(".*<Impressions>[1-9]</Impressions>.*"));
	}

	@Test
	public void touchCountsOneClickPerAd() throws Exception {
		launch("banner01", 1, false);
		// Two touches on the same ad reach the host as two onClickAd events but only one
		// onRealClickAd and one click count.
		touch();
		touch();
		assertTrue(Host.await(() -> server.hits("/count/click").size() > 0, WAIT));
		assertEquals(1, server.hits("/count/click").size());
		assertEquals(2, Collections.frequency(activity.events, "onClickAd"));
		assertEquals(1, Collections.frequency(activity.events, "onRealClickAd"));
		assertTrue(activity.events.contains("onRequestAd") && activity.events.contains("onReceiveAd"));
	}

	@Test
	public void closeButtonHidesTheBanner() throws Exception {
		launch("banner01", 1, false);
		// The close button must be the layout's last child, drawn above the ad.
		View last = activity.layout.getChildAt(activity.layout.getChildCount() - 1);
		assertTrue(last instanceof Button);
		Button close = (Button) last;
		// the word's width in the button's own font (Roboto Medium, all caps) must fit inside the button
		Font font = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream("/fonts/Roboto-Medium.ttf")).deriveFont(close.getTextSize());
		// The transformation method applies the button's capitalisation, so the word measured is
		// the one actually drawn.
		String word = close.getTransformationMethod().getTransformation(close.getText(), close).toString();
		double wordWidth = font.getStringBounds(word, new FontRenderContext(null, true, true)).getWidth();
		assertTrue(word + " fits on one line", wordWidth <= close.getLayoutParams().width - close.getPaddingLeft() - close.getPaddingRight());
		last.performClick();
		assertEquals(View.GONE, activity.layout.getVisibility());
	}

	@Test
	public void maxWidthAndHeightClampTheLayout() throws Exception {
		activity = Host.launch("demo0001", 1, false);
		// Even with exact specs of 400 by 200, the layout must report no more than the 100 by 20
		// maximums, so the maximums override exact specs.
		activity.layout.setMaxWidth(100);
		activity.layout.setMaxHeight(20);
		activity.layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertTrue(activity.layout.getMeasuredWidth() <= 100);
		assertTrue(activity.layout.getMeasuredHeight() <= 20);
	}
}
