/*
 * Runs every subclass under Robolectric, gives it a freshly reset server before each test and
 * stops any activity it launched afterwards; WAIT is the 20 s limit tests pass to Host.await.
 */
package com.alvelin;

import com.example.alvelindemo.ExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

/** Base of the tests: the example host app against a fresh stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {

	protected static final long WAIT = 20000;
	protected AdServer server;
	protected ExampleActivity activity;

	@Before
	public void startServer() throws Exception {
		server = Host.reset();
	}

	@After
	public void stopBanner() {
		Host.stop(activity);
	}
}
