/*
 * Static helpers every test shares: reset clears the library's static state and starts a new
 * AdServer, and launch builds and resumes the example activity from intent extras. await pumps the
 * main looper until a condition holds, shown finds the placeholder text on screen, and stop halts
 * rotation by hiding the layout. LoadingWebView takes over WebView page loading in every test.
 */
package com.alvelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvelin.adapters.BaiduJsonAdapter;
import com.alvelin.util.AlveLinUtil;
import com.example.alvelindemo.ExampleActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import standin.AdServer;
import standin.Placeholder;

/** Test helper: the example host app against the stand-in ad server. */
public class Host {

	public static AdServer server;

	/** Forgets the library's process-wide state and starts the server afresh. */
	public static AdServer reset() throws Exception {
		// These are static fields, so without this a server list, URL set or impression counter
		// left by one test would carry into the next.
		AlveLinManager.clear();
		AlveLinUtil.servers = "http://localhost";
		AlveLinUtil.changeURL(0, 0);
		BaiduJsonAdapter.baiduImp = 0;
		server = AdServer.start();
		return server;
	}

	public static ExampleActivity launch(String key, int adType, boolean express) {
		Intent intent = new Intent().putExtra("key", key).putExtra("adType", adType).putExtra("express", express);
		// setup() takes the activity through create, start, resume and visible, so the layout is
		// attached before this returns.
		return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds; false after the time is up. */
	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Idling runs tasks posted to the main thread, such as UI updates from network
			// threads; the 20 ms sleep lets those threads progress, giving at most about a
			// thousand checks in a 20 s wait.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The text of the network placeholder that the layout shows, or "". */
	public static String shown(ViewGroup group) {
		// Scans children from last to first and goes depth-first, so the most recently added
		// placeholder wins and a nested group is searched before earlier siblings.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child instanceof Placeholder) {
				return ((Placeholder) child).text();
			}
			if (child instanceof ViewGroup) {
				String text = shown((ViewGroup) child);
				if (!text.isEmpty()) {
					return text;
				}
			}
		}
		return "";
	}

	/** Stops the layout's rotation. */
	public static void stop(ExampleActivity activity) {
		// activity is null when a test failed before launching, and stopBanner still runs after
		// every test.
		if (activity != null) {
			activity.layout.setVisibility(View.GONE);
		}
	}

	/** A WebView that finishes loading the pages it is given, as a device's does (every test's, robolectric.properties). */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		/** False: pages never finish, as a slow page's. */
		static boolean finishes = true;
		/** The thread that last stopped a page. */
		static Thread stoppedOn;

		@Implementation
		protected void loadData(String data, String mimeType, String encoding) {
			// When finishes is true, the page-finished callbacks fire before the real load; a test
			// that clears the flag must restore it, because it is static.
			if (finishes) {
				performSuccessfulPageLoadClientCallbacks();
			}
			super.loadData(data, mimeType, encoding);
		}

		@Implementation
		protected void stopLoading() {
			// Records the thread without stopping anything, so a test can check that the stop came
			// from the main thread.
			stoppedOn = Thread.currentThread();
		}
	}
}
