/*
 * Tests each house-ad creative through the example app. show resets everything, launches a key,
 * waits for onReceiveAd and checks the ad came from exactly one fetch on its path. Tests then walk
 * the view tree with views and button, take started activities and services from the shadow
 * application, and read click and install counts from the server. Keys map to paths: house1
 * /custom, house2 /premium, house3 /recommend, house6 /exchange and house7 /house.
 */
package com.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelin.util.AlveLinUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

/** House ads (ration types 9, 27, 45, 48, 54) through the example host app and the stand-in ad server. */
public class HouseAdTest extends HostCase {

	private final Application app = RuntimeEnvironment.getApplication();


	/** Launches the example with the key and returns its layout once the house ad fetched from path shows. */
	private ViewGroup show(String key, int adType, String path) throws Exception {
		// Stopping the previous activity and resetting the server lets one test call show several
		// times, each starting from an empty hit log so the single-fetch check holds.
		Host.stop(activity);
		server = Host.reset();
		activity = Host.launch(key, adType, false);
		assertTrue(key + " shows", Host.await(() -> activity.events.contains("onReceiveAd"), WAIT));
		assertEquals(1, server.hits(path).size());
		return activity.layout;
	}

	private void touch() {
		activity.layout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** The one click count the server gets. */
	private AdServer.Hit click() throws Exception {
		// Waits for the first click count, then requires exactly one at that moment.
		assertTrue(Host.await(() -> !server.hits("/count/click").isEmpty(), WAIT));
		assertEquals(1, server.hits("/count/click").size());
		return server.hits("/count/click").get(0);
	}

	private Intent nextService(Class<?> service) {
		// getNextStartedService consumes the queue, so services passed over on the way to a match
		// are gone for later calls; an empty queue fails the test.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/**
	 * Collects matches in pre-order, the root first and then each child's subtree from left to
	 * right, so get(0) is the first match in tree order.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(view)) {
			list.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return list;
	}

	private static Button button(View root, String text) {
		for (Button button : views(root, Button.class)) {
			if (text.equals(button.getText().toString())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void everyCreativeKindShows() throws Exception {
		assertNotNull("banner image", views(show("house1", 1, "/custom"), ImageView.class).get(0).getDrawable());

		ViewGroup icon = show("house2", 1, "/premium");
		// The icon creative's image is looked up by view id 10.
		assertNotNull("icon", ((ImageView) icon.findViewById(10)).getDrawable());
		assertEquals("Icon App: icon with text", views(icon, TextView.class).get(0).getText().toString());

		ImageButton close = views(show("house3", 6, "/recommend"), ImageButton.class).get(0);
		// The full-screen image sits beside the close button in the same parent, which the click
		// then hides.
		assertNotNull("full-screen image", views((View) close.getParent(), ImageView.class).get(0).getDrawable());
		close.performClick();
		assertEquals(View.GONE, ((View) close.getParent()).getVisibility());

		WebView html = views(show("house6", 1, "/exchange"), WebView.class).get(0);
		assertTrue(shadowOf(html).getLastLoadData().data.contains("<b>House HTML ad</b>"));

		WebView gif = views(show("house7", 1, "/house"), WebView.class).get(0);
		// The GIF creative is shown as an img tag inside a WebView, not in an ImageView.
		assertTrue(shadowOf(gif).getLastLoadData().data.contains("<img src=\"http://localhost/images/anim.gif\""));
	}

	@Test
	public void htmlWithoutContentRollsOverAndIconWithoutTextShowsTheFallback() throws Exception {
		// houseempty's first ration has HTML without content, so a second /custom fetch for
		// h-notext follows; that icon ad has no text and shows the fixed fallback text.
		activity = Host.launch("houseempty", 1, false);
		assertTrue(Host.await(() -> activity.events.contains("onReceiveAd"), WAIT));
		assertEquals("rolled over", "h-notext", server.hits("/custom").get(1).get("nid"));
		assertEquals("Haven't description!", views(activity.layout, TextView.class).get(0).getText().toString());
	}

	@Test
	public void aPageThatDoesNotFinishIsStoppedOnTheUiThreadAndRotates() throws Exception {
		// Pages never finish here, so the layout's page timeout must fire, rotate to a second
		// /exchange fetch and stop the page from the main thread; the finally block restores the
		// static flag for later tests.
		Host.LoadingWebView.finishes = false;
		try {
			activity = Host.launch("house6", 1, false);
			assertTrue("rotates after the 15 s timeout", Host.await(() -> server.hits("/exchange").size() == 2, WAIT));
			assertTrue("stopped on the UI thread", Host.await(() -> Host.LoadingWebView.stoppedOn == Looper.getMainLooper().getThread(), WAIT));
		} finally {
			Host.LoadingWebView.finishes = true;
		}
	}

	@Test
	public void clickOpensTheLinkInAppOrInBrowserAndCountsOnce() throws Exception {
		show("house7", 1, "/house");
		touch();
		// Type 27 opens its link inside AlveLinWebView with the link as an extra, while the HTML
		// creative below goes to the browser through ACTION_VIEW.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(AlveLinWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost/land/gif", web.getStringExtra("link"));
		AdServer.Hit click = click();
		assertEquals("c-gif", click.get("nid"));
		// Header c must equal the MD5 hex of country, key, nid, 27, adtype, uuid and the trailing
		// constant, joined in exactly that order.
		assertEquals("type 27 signs its click", AlveLinUtil.convertToHex(click.get("country") + "house7c-gif27" + click.get("adtype") + click.get("uuid") + "CHECK_SALT_PLACEHOLDER"), click.headers.get("c"));

		show("house6", 1, "/exchange");
		touch();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/land/html", browser.getDataString());
		assertEquals("c-html", click().get("nid"));
	}

	@Test
	public void appDialogFavouritesDownloadsSharesAndCloses() throws Exception {
		// Registering one activity that accepts plain-text ACTION_SEND makes the share list hold
		// exactly one entry.
		ComponentName share = new ComponentName("com.example.share", "com.example.share.Send");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);

		show("house1", 1, "/custom");
		touch();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShowInfoDialog);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The icon and screenshots load asynchronously, so the test waits until three image views
		// have drawables.
		assertTrue("icon and two screenshots", Host.await(() -> views(dialog, ImageView.class).stream().filter(v -> v.getDrawable() != null).count() == 3, WAIT));

		// Buttons are found by their exact Chinese labels: 收藏 favourites, 下载 downloads, 分享 shares
		// and 关闭 closes; favouriting counts a click flagged favorite=1 under the ration's nid.
		button(dialog, "收藏").performClick();
		AdServer.Hit favourite = click();
		assertEquals("1", favourite.get("favorite"));
		assertEquals("type 9 counts by the ration's nid", "h-app", favourite.get("nid"));
		button(dialog, "下载").performClick();
		// Downloads go through UpdateService, which carries the app's title and APK link as the
		// mogo_title and mogo_link extras.
		Intent download = nextService(UpdateService.class);
		assertEquals("House App", download.getStringExtra("mogo_title"));
		assertEquals("http://localhost/apk/houseapp.apk", download.getStringExtra("mogo_link"));
		button(dialog, "分享").performClick();
		assertEquals(1, views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0).getAdapter().getCount());
		button(dialog, "关闭").performClick();
		assertTrue(Host.await(() -> activity.events.contains("onCloseMogoDialog"), WAIT));

		show("house3", 6, "/recommend");
		touch();
		assertEquals("launch_type 2 downloads at once", "1", click().get("download"));
		assertEquals("http://localhost/apk/fullapp.apk", nextService(UpdateService.class).getStringExtra("mogo_link"));
	}

	@Test
	public void countServiceReportsTheInstall() throws Exception {
		show("house2", 1, "/premium");
		touch();
		Intent start = nextService(CountService.class);
		// The service is built by hand from the intent the touch queued, because Robolectric does
		// not run started services by itself.
		ServiceController<CountService> service = Robolectric.buildService(CountService.class, start).create().startCommand(0, 1);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.iconapp";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// An install time one second after the recorded package_time puts the install after the
		// touch.
		installed.firstInstallTime = start.getLongExtra("package_time", 0) + 1000;
		shadowOf(app.getPackageManager()).installPackage(installed);
		// Runs main-looper work scheduled within the next 10 s without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertTrue(Host.await(() -> !server.hits("/count/active").isEmpty(), WAIT));
		AdServer.Hit active = server.hits("/count/active").get(0);
		// The install is reported as actype 3 with the key, creative id, type 48 and ad type 2,
		// and the service then stops itself.
		assertEquals("3", active.get("actype"));
		assertEquals("house2 c-icon 48 2", active.get("appid") + " " + active.get("cid") + " " + active.get("type") + " " + active.get("adtype"));
		assertTrue(Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), WAIT));
	}

	@Test
	public void type27FetchIsSignedAndAnAnswerThatIsNoHouseAdRollsOver() throws Exception {
		show("house27", 1, "/custom");
		// A type-27 ration is fetched through /house and signed in header c with the MD5 hex of
		// key, adtype, country, the digit 2, net, uuid, nid and a trailing constant, in that
		// order.
		AdServer.Hit house = server.hits("/house").get(0);
		assertEquals("h-none", house.get("nid"));
		assertEquals(AlveLinUtil.convertToHex("house27" + house.get("adtype") + house.get("country") + "2" + house.get("net") + house.get("uuid") + "h-none" + "YOUR_SIGNING_SECRET"), house.headers.get("c"));
		// The answer is not a house ad, so the layout rolls over to the h-app ration on /custom
		// but still sends the request count for h-none.
		assertEquals("rolled over", "h-app", server.hits("/custom").get(0).get("nid"));
		assertTrue("the type-27 request count is sent", Host.await(() -> server.hits("/count/request").stream().anyMatch(hit -> "h-none".equals(hit.get("nid"))), WAIT));
	}
}
