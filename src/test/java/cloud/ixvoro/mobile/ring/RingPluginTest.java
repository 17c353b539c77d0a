/*
 * Tests the ring plugin on the "IxvoroRing" channel against the RingHomeserver stub. Registering
 * starts RingService, which connects and raises a full-screen call notification for each ring. A
 * requested service does not run on its own here, so runStartedService takes the start the plugin
 * asked for and runs it. The service's state reaches the plugin through the "ixvoro_ring"
 * preferences, which the tests poll with await; stop destroys any service still running after each
 * test.
 */
package cloud.ixvoro.mobile.ring;

import static cloud.ixvoro.mobile.TestApp.await;
import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.error;
import static cloud.ixvoro.mobile.TestApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import cloud.ixvoro.mobile.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ring.RingService;
import stubs.RingHomeserver;

@RunWith(RobolectricTestRunner.class)
public class RingPluginTest {
	private static final String R = "IxvoroRing";
	private static final String ADA = "@ada:homeserver.example";
	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * The single running service; replaced by runStartedService and set to null when a test stops
	 * it by hand.
	 */
	private ServiceController<RingService> service;

	@After
	public void stop() {
		if (service != null) service.destroy();
	}

	/** The service start the app asked for, run as the system runs it. */
	private void runStartedService() {
		// The intent is null if no start is pending, so this throws instead of running nothing.
		Intent started = shadowOf(ctx).getNextStartedService();
		assertEquals(RingService.class.getName(), started.getComponent().getClassName());
		// Only one instance is kept, so the older one is destroyed first; startCommand(0, 1)
		// passes no flags and start id 1.
		if (service != null) service.destroy();
		service = Robolectric.buildService(RingService.class, started).create().startCommand(0, 1);
	}

	private android.content.SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the service records "connected" and "error" here for
		// status to read.
		return ctx.getSharedPreferences("ixvoro_ring", 0);
	}

	private JSONObject status(TestApp app) throws Exception {
		return data(app.call(R, "status"));
	}

	// Register starts the service, which connects to the homeserver and rings full-screen; off and forget stop it.
	@Test
	public void ringConnection() throws Exception {
		var homeserver = RingHomeserver.start();
		homeserver.account(ADA, "ring1.good");
		shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		var app = TestApp.start(null);
		assertFalse(status(app).getBoolean("registered"));

		// The trailing slash on the homeserver is accepted, and register answers with registered
		// true and the user id.
		var registered = data(app.call(R, "register", json("homeserver", "https://homeserver.example/", "userId", ADA, "key", "ring1.good")));
		assertTrue(registered.getBoolean("registered"));
		assertEquals(ADA, registered.getString("userId"));
		runStartedService();
		// The service connects outside the test thread, so await polls until it records
		// "connected".
		await(() -> prefs().getBoolean("connected", false));
		var status = status(app);
		assertTrue(status.getBoolean("connected"));
		assertTrue(status.isNull("error"));
		// The device that status reports is the one the homeserver recorded for Ada.
		assertEquals(status.getString("device"), homeserver.devices.get(ADA));

		homeserver.ring(ADA, "@bob:homeserver.example", "Bob");
		var notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
		// Polls until a notification carries a full-screen intent, which marks the ringing call.
		await(() -> notifications.getAllNotifications().stream().anyMatch(n -> n.fullScreenIntent != null));
		Notification ringing = notifications.getAllNotifications().stream().filter(n -> n.fullScreenIntent != null).findFirst().get();
		assertEquals("Bob", ringing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Notification.CATEGORY_CALL, ringing.category);

		// Turning ringing off answers enabled false and asks for the service to stop; the test
		// then destroys it, as the system would.
		assertFalse(data(app.call(R, "setEnabled", json("enabled", false))).getBoolean("enabled"));
		assertEquals(RingService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		service = null;
		assertFalse(status(app).getBoolean("connected"));
		// This ring arrives while no service is running.
		homeserver.ring(ADA, "@cy:homeserver.example", "Cy");
		data(app.call(R, "setEnabled", json("enabled", true)));
		runStartedService();
		await(() -> prefs().getBoolean("connected", false));
		// Turning ringing off forgot the sync position: the ring that came while off is not shown, the next one is.
		homeserver.ring(ADA, "@dee:homeserver.example", "Dee");
		await(() -> notifications.getAllNotifications().stream().anyMatch(n -> "Dee".equals(n.extras.getString(Notification.EXTRA_TITLE))));
		assertFalse(notifications.getAllNotifications().stream().anyMatch(n -> "Cy".equals(n.extras.getString(Notification.EXTRA_TITLE))));

		// forget clears the registration and the user id, and it stops the service as well.
		var forgotten = data(app.call(R, "forget"));
		assertFalse(forgotten.getBoolean("registered"));
		assertFalse(forgotten.getBoolean("connected"));
		assertTrue(forgotten.isNull("userId"));
		assertEquals(RingService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());

		data(app.call(R, "openFullScreenSettings"));
		// Opens the system settings page for the full-screen intent permission.
		assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app.controller.get()).getNextStartedActivity().getAction());
	}

	// Registration rules (https, the homeserver's host or a subdomain, "@" users, "ring1." keys of at most 512 chars) and
	// a key the homeserver refuses: not connected, its error recorded, the service stopped.
	@Test
	public void refusedAndBadRegistrations() throws Exception {
		RingHomeserver.start().account(ADA, "ring1.good");
		var app = TestApp.start(null);
		// Each row breaks one rule: an http scheme, a host that only ends with the homeserver's
		// name, a user without "@", and a key without "ring1.". The last is "ring1." plus 507
		// chars, 513 in all, one over 512.
		String[][] bad = {
			{"http://homeserver.example", ADA, "ring1.good"}, {"https://xhomeserver.example", ADA, "ring1.good"},
			{"https://homeserver.example", "ada", "ring1.good"}, {"https://homeserver.example", ADA, "good"},
			{"https://homeserver.example", ADA, "ring1." + "k".repeat(507)}};
		for (String[] b : bad) {
			assertEquals("BAD_REQUEST", error(app.call(R, "register", json("homeserver", b[0], "userId", b[1], "key", b[2]))).getString("code"));
		}
		assertFalse(status(app).getBoolean("registered"));
		// No rejected registration starts the service.
		assertNull(shadowOf(ctx).getNextStartedService());
		// A subdomain in mixed case is accepted. Its start request is read off without running, so
		// the next one read belongs to the wrong-key registration.
		data(app.call(R, "register", json("homeserver", "https://ring.HomeServer.example", "userId", ADA, "key", "ring1.good")));
		shadowOf(ctx).getNextStartedService();

		data(app.call(R, "register", json("homeserver", "https://homeserver.example", "userId", ADA, "key", "ring1.wrong")));
		runStartedService();
		await(() -> prefs().contains("error"));
		var status = status(app);
		assertFalse(status.getBoolean("connected"));
		assertEquals("Unknown user or key", status.getString("error"));
		// After recording the error the service stops itself; this is polled because it happens
		// asynchronously.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
	}
}
