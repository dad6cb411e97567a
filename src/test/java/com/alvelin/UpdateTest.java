/*
 * Drives the host app's update path under Robolectric: the launched layout raises an update
 * dialog, and its positive button starts UpdateService with the APK link. Robolectric only records
 * started services, so the test builds and starts the service by hand from the recorded Intent. It
 * then waits for the installer Activity the service launches. setUp must run first, so
 * notifications can be read through the shadow and external storage reads as mounted. The other
 * tests start UpdateService directly with title and link extras.
 */
package com.alvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/** The host app's update: dialog, download by UpdateService, installer (stubs/data/update01.config). */
public class UpdateTest extends HostCase {

	/**
	 * The link the dialog must hand to UpdateService and that each download fetches; the first
	 * test compares the saved file byte for byte with apk/alvelindemo-2.apk in the server's data
	 * folder.
	 */
	private static final String APK = "http://localhost/apk/alvelindemo-2.apk";

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Set before any service starts, since the first test expects the download under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void updateDialogDownloadsAndOpensInstaller() throws Exception {
		activity = Host.launch("update01", 1, false);
		assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The exact message: a version line, a release date line, a blank line, then the notes.
		assertEquals("Version:2.0\nRelease Date:2012-05-20\n\nFaster banners and fewer crashes.", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// startService is only recorded here, so the recorded Intent is taken and the service is
		// built from it below.
		assertTrue(Host.await(() -> shadowOf(app).peekNextStartedService() != null, 20000));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(APK, start.getStringExtra("mogo_link"));
		// startCommand(0, 1) runs onStartCommand with start id 1; right after it returns, the
		// first notification must carry the ongoing flag of a download in progress.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		assertTrue((notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The service reports a finished download by starting ACTION_VIEW on the file with the
		// package-archive MIME type.
		assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		assertTrue(apk.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(Files.readAllBytes(new File(server.data, "apk/alvelindemo-2.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// Once the installer has started, the progress notification must be gone and the service
		// must have stopped itself.
		assertEquals(0, notifications.size());
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void twoDownloadsAtOnceEachInstallItsOwnFile() throws Exception {
		// One service instance gets two start commands, ids 1 and 2, with the same link but
		// different titles; the expected names First.apk and Second.apk show that each download is
		// saved under its own title.
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class).putExtra("mogo_title", "First").putExtra("mogo_link", APK)).create().startCommand(0, 1);
		service.withIntent(new Intent(app, UpdateService.class).putExtra("mogo_title", "Second").putExtra("mogo_link", APK)).startCommand(0, 2);

		List<String> installed = new ArrayList<String>();
		// Drains every started Activity on each poll, since both installers may arrive in one
		// pass; their order is not fixed, hence the sort below.
		assertTrue(Host.await(() -> {
			for (Intent installer; (installer = shadowOf(app).getNextStartedActivity()) != null;) {
				installed.add(new File(installer.getData().getPath()).getName());
			}
			return installed.size() == 2;
		}, 20000));
		Collections.sort(installed);
		assertEquals(Arrays.asList("First.apk", "Second.apk"), installed);
	}

	@Test
	public void failedDownloadNotifiesAndStops() throws Exception {
		// Requests under /apk/ fail from now on, so the download fails.
		server.fail("/apk/");
		Intent start = new Intent(app, UpdateService.class).putExtra("mogo_title", "Demo").putExtra("mogo_link", APK);
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);

		Intent[] stopped = new Intent[1];
		// The one-element array lets the lambda hand the stopped Intent out, since a lambda
		// captures only effectively final locals.
		assertTrue(Host.await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null, 20000));
		assertEquals(UpdateService.class.getName(), stopped[0].getComponent().getClassName());
		// The failure notification names the title in its ticker, can be cancelled by a tap, and
		// no installer may have been started.
		Notification failure = notifications.getAllNotifications().get(0);
		assertEquals("\"Demo\"下载失败，请确认您的网络连接是否正常。", failure.tickerText.toString());
		assertTrue((failure.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
	}
}
