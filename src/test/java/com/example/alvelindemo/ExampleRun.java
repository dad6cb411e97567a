/*
 * Runs the example activity against a freshly reset server for example.seconds seconds, 35 unless
 * that property is set. It idles the main looper every 50 ms and prints the shown text only when
 * that text changes. At the end it stops the activity and prints the callbacks and the number of
 * server hits.
 */
package com.example.alvelindemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvelin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

/**
 * Launcher of the example (not a test): starts the stand-in ad server, launches the example
 * Activity, runs the main looper through a few rotations and prints what shows and what the
 * server received. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		AdServer server = Host.reset();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		String last = "";
		long end = System.currentTimeMillis() + Long.getLong("example.seconds", 35) * 1000;
		while (System.currentTimeMillis() < end) {
			// Runs the tasks posted to the main looper, which do not run on their own while this
			// thread sleeps.
			shadowOf(Looper.getMainLooper()).idle();
			String shown = Host.shown(activity.layout);
			// When no text shows but a view does, the view's class is printed instead, followed by
			// the active ration's name when there is one.
			if (shown.isEmpty() && activity.layout.getChildCount() > 0) {
				shown = activity.layout.getChildAt(0).getClass().getSimpleName() + (activity.layout.activeRation == null ? "" : " of " + activity.layout.activeRation.name);
			}
			if (!shown.equals(last)) {
				System.out.println("[shown] " + shown);
				last = shown;
			}
			Thread.sleep(50);
		}
		Host.stop(activity);
		System.out.println("[example] callbacks: " + activity.events);
		System.out.println("[server] hits: " + server.hits("/").size());
	}
}
