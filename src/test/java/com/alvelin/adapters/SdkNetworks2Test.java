/*
 * Checks each network in NETWORKS with one launch per type, then the order of the empty-key
 * rollover, then the full-screen cases. Each launch uses the app key sdk2-<type>. The expected
 * text on the placeholder is the network's name, a space, and what its key puts there. Between
 * launches the activity is stopped and the server reset, so hit counts are per network.
 */
package com.alvelin.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.adwo.adsdk.AdwoSplashAdActivity;
import com.alvelin.Host;
import com.alvelin.HostCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

/** The SDK networks of types 32 to 56 in the example app, each from its server config stubs/data/sdk2-<type>.config. */
public class SdkNetworks2Test extends HostCase {

	// type, the network's name on its placeholder, what the ration's key puts on it
	private static final Object[][] NETWORKS = {
			{ 32, "AirAD", "air-key" }, { 33, "Adwo", "adwo-pid" }, { 34, "LSense", "3401" },
			{ 35, "Smaato", "923/650" }, { 36, "AppMedia", "appmedia-aid" }, { 37, "WinAd", "winad-id" },
			{ 40, "IZP", "izp-product" }, { 46, "LmMob", "lmmob-key" }, { 47, "Zhidian", "zhidian-key" },
			{ 50, "Fractal", "fractal-pid" }, { 53, "MobWIN", "mobwin-key" }, { 56, "WeiQian", "wq-app wq-pub" } };



	@Test
	public void eachNetworkShowsItsBannerAndATouchCountsOneClick() throws Exception {
		for (Object[] network : NETWORKS) {
			// Done at the top of each pass, so each network's hits start from zero.
			Host.stop(activity);
			server = Host.reset();
			activity = Host.launch("sdk2-" + network[0], 1, false);
			String type = String.valueOf(network[0]);
			// For type 35, for example, the text must start with Smaato 923/650.
			String ad = network[1] + " " + network[2];
			assertTrue(type, Host.await(() -> activity.events.contains("onReceiveAd"), 20000));
			// startsWith, since a network may add more text after its key.
			assertTrue(type + ": " + Host.shown(activity.layout), Host.shown(activity.layout).startsWith(ad));

			activity.layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			assertTrue(type, Host.await(() -> server.hits("/count/click").size() > 0, 20000));
			// Exactly one click per touch, and its type parameter is the ration's type.
			assertEquals(type, 1, server.hits("/count/click").size());
			assertEquals(type, server.hits("/count/click").get(0).get("type"));
		}
	}

	@Test
	public void anEmptyKeyRollsOverToTheNextRation() throws Exception {
		// the table's networks in priority order, each with an empty key, then a Baidu ration
		activity = Host.launch("sdk2-empty", 1, false);
		// One request per table network, twelve, plus one for the type 44 ration, so 13 in all,
		// which the list below must match in table order.
		assertTrue(Host.await(() -> server.hits("/count/request").size() == NETWORKS.length + 1, 20000));
		// The last ration's banner must end with fallback.
		assertTrue(Host.await(() -> Host.shown(activity.layout).matches("Baidu .* fallback"), 20000));
		List<String> asked = new ArrayList<String>();
		for (AdServer.Hit hit : server.hits("/count/request")) {
			asked.add(hit.get("type"));
		}
		List<String> expected = new ArrayList<String>();
		for (Object[] network : NETWORKS) {
			expected.add(String.valueOf(network[0]));
		}
		expected.add("44");
		assertEquals(expected, asked);
	}

	@Test
	public void fullScreenAdsShowInTheFullScreenLayout() throws Exception {
		// adType 6 asks for the full-screen layout; type 40 shows its ad type 2 there.
		activity = Host.launch("sdk2-40", 6, false);
		assertTrue(Host.await(() -> activity.events.contains("onReceiveAd"), 20000));
		assertEquals("IZP izp-product adType 2", Host.shown(activity.layout));

		Host.stop(activity);
		server = Host.reset();
		activity = Host.launch("sdk2-34", 6, false);
		assertTrue(Host.await(() -> Host.shown(activity.layout).equals("LSense full screen"), 20000));

		// Adwo hands its full-screen ad to the SDK's own Activity
		Host.stop(activity);
		server = Host.reset();
		activity = Host.launch("sdk2-33", 6, false);
		// Type 33 starts an Activity for result instead of showing in the layout, so that Activity
		// is built from the recorded Intent and its content view is read.
		assertTrue(Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AdwoSplashAdActivity.class.getName(), intent.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(AdwoSplashAdActivity.class, intent).setup().get();
		assertEquals("Adwo full screen adwo-pid", Host.shown((ViewGroup) splash.findViewById(android.R.id.content)));
	}
}
