/*
 * Checks that a device location changes the configuration country and feeds the audience report,
 * and that a forced country lasts only until AlveLinManager.clear. The geocoder shadow gives every
 * Geocoder instance one static answer. The first test sets that answer, the device id, a GPS fix
 * and the static isEmulator flag before setup, so the launch sees them.
 */
package com.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.example.alvelindemo.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.AdServer;

/** Location-based configuration, the audience report and the host's country (stubs/data/locate01.config). */
@Config(shadows = LocationTest.HostGeocoder.class)
public class LocationTest extends HostCase {

	/** The host device's geocoder answer: Robolectric's keeps it per Geocoder instance. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static, so the answer a test sets reaches whichever Geocoder instance the library
		 * creates.
		 */
		static List<Address> answer = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return answer;
		}
	}

	private static final String DEVICE = "356938035643809";



	@Test
	public void locationCountryRefetchesConfigAndReportsCity() throws Exception {
		Field emulator = AlveLinLayout.class.getDeclaredField("isEmulator");
		emulator.setAccessible(true);
		// set(null, false) writes a static field, and it is set before the activity is created.
		emulator.set(null, false);
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("key", "locate01"));
		Context device = controller.get();
		// The device id goes on both the activity's and the application's telephony manager, so it
		// is found whichever context the library asks.
		shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		shadowOf((TelephonyManager) device.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(23.13);
		location.setLongitude(113.26);
		shadowOf((LocationManager) device.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(Locale.CHINA);
		address.setCountryCode("CN");
		HostGeocoder.answer = Collections.singletonList(address);
		activity = controller.setup().get();

		// Two config fetches are expected: the first uses the default country us, the second uses
		// cn once the geocoder answer gives CN.
		assertTrue(Host.await(() -> server.hits("/config").size() == 2 && !server.hits("/audience").isEmpty(), 20000));
		assertEquals("us", server.hits("/config").get(0).get("country"));
		assertEquals("cn", server.hits("/config").get(1).get("country"));
		// The city lookup must go to the maps.google.com geocoding path, recorded by the AdServer.
		assertEquals("maps.google.com", server.hits("/maps/api/geocode/json").get(0).host());
		AdServer.Hit audience = server.hits("/audience").get(0);
		assertEquals("广东省,广州市", audience.get("lc"));
		// ll is latitude and longitude joined by a comma, and uuid is the device id set above.
		assertEquals("23.13,113.26", audience.get("ll"));
		assertEquals(DEVICE, audience.get("uuid"));
	}

	/**
	 * getMemoryInfo must return an empty figure instead of failing when it cannot read meminfo.
	 */
	@Test
	public void memoryFigureIsEmptyWhenMeminfoCannotBeRead() {
		// the audience report's mem: this machine has no /system/bin/cat
		assertEquals("", GetUserInfo.getMemoryInfo(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void forcedCountryReachesConfigUntilClear() throws Exception {
		// The static forced country replaces the default us on the first fetch; after clear and a
		// relaunch the second fetch is back to us, so clear drops it too.
		AlveLinTargeting.countryCode = "fr";
		activity = Host.launch("locate01", 1, false);
		assertTrue(Host.await(() -> server.hits("/config").size() == 1 && activity.layout.extra != null, 20000));
		assertEquals("fr", server.hits("/config").get(0).get("country"));
		Host.stop(activity);

		AlveLinManager.clear();
		activity = Host.launch("locate01", 1, false);
		assertTrue(Host.await(() -> server.hits("/config").size() == 2, 20000));
		assertEquals("us", server.hits("/config").get(1).get("country"));
	}
}
