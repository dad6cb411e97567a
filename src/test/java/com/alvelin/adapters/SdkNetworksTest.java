/*
 * Writes a configuration per app key into the server's data folder with serve, launches the
 * example activity on it with launch, and waits until Host.shown reports the expected ad text.
 * Each test registers its activities and files, so tearDown stops the activities and deletes the
 * files. AlveLinTargeting is reset before and after each test, so targeting set by one test cannot
 * reach another. NETWORKS drives the banner, empty-key and targeting checks. keyOf looks up a
 * type's key in it, and shows matches the pieces a network must display.
 */
package com.alvelin.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.alvelin.AlveLinTargeting;
import com.alvelin.Host;
import com.alvelin.HostCase;
import com.example.alvelindemo.ExampleActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

/** The networks of types 1 to 30 shown through their SDKs, each through the example app's layout. */
public class SdkNetworksTest extends HostCase {

	/** Ration type, a key, what its ad shows, an empty key (none: AdTouch is given the package name, not the key). */
	private static final Object[][] NETWORKS = {
		{ 1, "key-1", "GoogleAdMob key-1", "" },
		{ 6, "key-6", "Millennial MMBannerAdBottom key-6", "" },
		{ 7, "key-7", "Greystripe key-7", "" },
		{ 20, "key-20", "ZestADZ key-20", "" },
		{ 21, "key-21", "AdChina key-21", "" },
		{ 22, "key-22", "WiYun key-22", "" },
		{ 23, "key-23", "WooBoo key-23", "" },
		{ 24, "{\"AppID\":\"key-24\",\"AppSecret\":\"s\"}", "Youmi key-24", "{\"AppID\":\"\",\"AppSecret\":\"\"}" },
		{ 26, "{\"AppID\":\"app-26\",\"AdSpaceID\":\"key-26\"}", "SmartMAD app-26 key-26", "{\"AppID\":\"\",\"AdSpaceID\":\"\"}" },
		{ 28, "key-28", "AdTouch com.example.alvelindemo", null },
		{ 29, "key-29", "Domob key-29", "" },
		{ 30, "key-30", "Vpon CN key-30", "" },
	};
	/**
	 * The type 44 ration's key, served after the network under test; when that ration is reached,
	 * its text must end with fallback.
	 */
	private static final String FALLBACK = "{\"AppID\":\"fallback\",\"AppSEC\":\"s\"}";

	/**
	 * Kept for tearDown, since a test may launch several activities and write several
	 * configurations.
	 */
	private final List<ExampleActivity> activities = new ArrayList<ExampleActivity>();
	private final List<File> configs = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		AlveLinTargeting.resetData();
	}

	@After
	public void tearDown() {
		for (ExampleActivity activity : activities) {
			Host.stop(activity);
		}
		for (File config : configs) {
			config.delete();
		}
		// Reset again so the static targeting does not leak into later test classes.
		AlveLinTargeting.resetData();
	}

	@Test
	public void eachNetworkShowsItsAd() throws Exception {
		for (Object[] network : NETWORKS) {
			// The network comes first with all the weight and type 44 second; for type 1, for
			// example, rations (1, key-1, 44, FALLBACK) are served under sdk1-1.
			ExampleActivity activity = launch(serve("sdk1-" + network[0], network[0], network[1], 44, FALLBACK), 1);
			String ad = (String) network[2];
			assertTrue(Host.shown(activity.layout), Host.await(() -> Host.shown(activity.layout).startsWith(ad), 20000));
		}
	}

	@Test
	public void anEmptyKeyRollsOverToTheNextRation() throws Exception {
		List<Object> rations = new ArrayList<Object>();
		List<String> asked = new ArrayList<String>();
		for (Object[] network : NETWORKS) {
			// Type 28's empty-key entry is null, so it is left out of both the rations and the
			// expected order, because its key is not what it is given.
			if (network[3] != null) {
				rations.add(network[0]);
				rations.add(network[3]);
				asked.add(String.valueOf(network[0]));
			}
		}
		rations.add(44);
		rations.add(FALLBACK);
		asked.add("44");
		// Eleven networks plus type 44 make 12 rations; only the first has weight, and each empty
		// key must roll over to the next by priority.
		ExampleActivity activity = launch(serve("sdk1-empty", rations.toArray()), 1);
		// Waits for both the fallback text and the full request count, so the order check below
		// sees every request.
		assertTrue(Host.shown(activity.layout), Host.await(() -> Host.shown(activity.layout).matches("Baidu \\w+ fallback") && server.hits("/count/request").size() == asked.size(), 20000));
		List<String> requested = new ArrayList<String>();
		for (AdServer.Hit hit : server.hits("/count/request")) {
			requested.add(hit.get("type"));
		}
		assertEquals(asked, requested);
	}

	@Test
	public void anAdChinaBannerShowsWithoutThePhoneStatePermission() throws Exception {
		// Denies READ_PHONE_STATE through the TelephonyManager shadow before the launch.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		ExampleActivity activity = launch(serve("sdk1-no-phone-21", 21, "key-21", 44, FALLBACK), 1);
		assertTrue(Host.shown(activity.layout), Host.await(() -> Host.shown(activity.layout).startsWith("AdChina key-21"), 20000));
	}

	@Test
	public void fullScreenAdsShowInTheFullScreenLayout() throws Exception {
		// Type 26's key is the JSON from NETWORKS; the others use plain keys.
		Object[][] fullScreen = {
			{ 6, "key-6", "Millennial MMFullScreenAdTransition key-6" },
			{ 7, "key-7", "Greystripe full screen key-7" },
			{ 21, "key-21", "AdChina full screen key-21" },
			{ 26, keyOf(26), "SmartMAD app-26 key-26" },
		};
		for (Object[] network : fullScreen) {
			// A single ration with no fallback; adType 6 reads fullscreen_en, which serve makes
			// identical to banner_en.
			ExampleActivity activity = launch(serve("sdk1-full-" + network[0], network[0], network[1]), 6);
			// A full-screen ad may sit over the content, so the whole decor view is searched
			// rather than layout.
			ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();
			String ad = (String) network[2];
			assertTrue(Host.shown(screen) + " " + activity.events, Host.await(() -> Host.shown(screen).startsWith(ad) && activity.events.contains("onReceiveAd"), 20000));
		}
		// another activity's Millennial full-screen ad is its own, with its own key
		ExampleActivity again = launch(serve("sdk1-full-6b", 6, "key-6b"), 6);
		// The earlier activities are still running here, so seeing key-6b ties the ad to this
		// activity's own key.
		ViewGroup screen = (ViewGroup) again.getWindow().getDecorView();
		assertTrue(Host.shown(screen), Host.await(() -> Host.shown(screen).startsWith("Millennial MMFullScreenAdTransition key-6b"), 20000));
	}

	@Test
	public void targetingReachesTheNetworks() throws Exception {
		AlveLinTargeting.setGender(AlveLinTargeting.Gender.MALE);
		AlveLinTargeting.setBirthday("19900115");
		AlveLinTargeting.setKeywords("news");
		// Adds a keyword that is already set; type 1 expects the text [news], so the duplicate
		// must not appear twice in its list.
		AlveLinTargeting.addKeyword("news");
		AlveLinTargeting.setPostalCode("100080");
		AlveLinTargeting.setTestMode(true);
		// Computed from the birthday just set, so the expected age text follows the current date
		// rather than a fixed number.
		String age = String.valueOf(AlveLinTargeting.getAge());
		// Each row holds the type, the text the ad must start with, then pieces it must contain,
		// such as the gender and keyword list for type 1.
		Object[][] passed = {
			{ 1, "GoogleAdMob", "MALE", "[news]" },
			{ 6, "Millennial", "gender=male", "age=" + age, "zip=100080", "keywords=news" },
			{ 21, "AdChina", "news", "19900115", "100080" },
			{ 22, "WiYun", "test" },
			{ 23, "WooBoo", "test" },
			{ 24, "Youmi", "test" },
			{ 26, "SmartMAD", "MALE", "age " + age },
			{ 29, "Domob", "male", "1990-01-15", "100080" },
		};
		for (Object[] network : passed) {
			// A single ration with the type's normal key from NETWORKS and no fallback.
			ExampleActivity activity = launch(serve("sdk1-targeting-" + network[0], network[0], keyOf((Integer) network[0])), 1);
			assertTrue(Host.shown(activity.layout), Host.await(() -> shows(Host.shown(activity.layout), network), 20000));
		}
	}

	/**
	 * Returns null for a type missing from NETWORKS, which would leave that ration without a key
	 * in serve, since JSONObject.put drops a null value.
	 */
	private static Object keyOf(int type) {
		for (Object[] network : NETWORKS) {
			// The cast unboxes, because column 0 holds Integer values.
			if ((Integer) network[0] == type) {
				return network[1];
			}
		}
		return null;
	}

	/**
	 * Index 0, the type, is skipped; every piece from index 1 on must be contained, and index 1
	 * must also be the prefix. For example, the row (29, Domob, male, 1990-01-15, 100080) passes
	 * for a text that starts with Domob and contains the other three pieces.
	 */
	private static boolean shows(String text, Object[] pieces) {
		for (int i = 1; i < pieces.length; i++) {
			if (!text.contains((String) pieces[i])) {
				return false;
			}
		}
		return text.startsWith((String) pieces[1]);
	}

	private ExampleActivity launch(String appKey, int adType) {
		// Recorded so tearDown stops it even when an assertion fails.
		ExampleActivity activity = Host.launch(appKey, adType, false);
		activities.add(activity);
		return activity;
	}

	/**
	 * Serves the app key's configuration, banner and full screen alike: the rations given as type
	 * and key, in priority order, the first with all the weight.
	 */
	private String serve(String appKey, Object... rations) throws Exception {
		JSONArray list = new JSONArray();
		// Arguments come in type and key pairs, and index i / 2 numbers them. The args (1, key-1,
		// 44, FALLBACK) give nid sdk1-0, type 1, priority 1, weight 100, then nid sdk1-1, type 44,
		// priority 2, weight 0. An odd count throws on rations[i + 1].
		for (int i = 0; i < rations.length; i += 2) {
			list.put(new JSONObject().put("nid", "sdk1-" + i / 2).put("type", rations[i]).put("nname", "network " + rations[i])
					.put("weight", i == 0 ? 100 : 0).put("priority", i / 2 + 1).put("testmodel", 0).put("key", rations[i + 1]));
		}
		// Fixed extra settings shared by every served configuration; JSONObject accepts the
		// unquoted keys and the single-quoted value.
		JSONObject extra = new JSONObject("{cycle_time:30,location_on:0,transition:0,improve_click:0,closead_on:0,timestamp:'1',"
				+ "background_color_rgb:{red:255,green:255,blue:255,alpha:1},text_color_rgb:{red:0,green:0,blue:0,alpha:1}}");
		JSONObject both = new JSONObject().put("extra", extra).put("rations", list);
		File file = new File(server.data, appKey + ".config");
		// The same object goes under banner_en and fullscreen_en, so adType 1 and adType 6 read
		// the same rations.
		Files.write(file.toPath(), new JSONObject().put("banner_en", both).put("fullscreen_en", both).toString().getBytes(StandardCharsets.UTF_8));
		// Deleted in tearDown so later tests do not find this app key's configuration.
		configs.add(file);
		return appKey;
	}
}
