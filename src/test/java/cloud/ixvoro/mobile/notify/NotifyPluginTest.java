/*
 * Calls the IxvoroNotify plugin as the page does. status follows the notification permission,
 * openSettings opens the system settings screen, and repeated refresh calls lead to a single feed
 * request.
 */
package cloud.ixvoro.mobile.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NotifyServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyPluginTest {
	@Test
	public void statusOpenSettingsAndRefreshAnswerThePage() throws Exception {
		var app = NotifyTestSupport.device();
		NotifyServer server = NotifyTestSupport.feed();
		// device() granted the notification permission, so the first status reports enabled.
		assertTrue(app.call("IxvoroNotify", "status").getJSONObject("data").getBoolean("enabled"));
		shadowOf(NotifyTestSupport.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Denying the permission after start is seen by the next status call.
		assertFalse(app.call("IxvoroNotify", "status").getJSONObject("data").getBoolean("enabled"));

		assertTrue(app.call("IxvoroNotify", "openSettings").getBoolean("success"));
		var settings = shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		// The settings screen is opened for the app's own package.
		assertEquals("com.ixvoro.pass", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		// refresh queues one sync at once; a second within 20 s queues nothing new.
		assertTrue(app.call("IxvoroNotify", "refresh").getBoolean("success"));
		assertTrue(app.call("IxvoroNotify", "refresh").getBoolean("success"));
		// Runs the newest work under the unique name, and it succeeds against the empty feed.
		WorkInfo run = NotifyTestSupport.runUnique("ixvoro-notify-now");
		assertEquals(WorkInfo.State.SUCCEEDED, run.getState());
		// Both refreshes together produced a single request to the feed.
		assertEquals(1, server.requests.size());
	}
}
