/*
 * Drives MainActivity under Robolectric through TestApp to check start-up, back handling and
 * notification taps. The checks cover which plugins the bridge registers, how the WebView is
 * locked down, and which periodic work is queued. A tapped event notification is cancelled, its
 * read is queued, and its URL waits for the next page load. pageLoaded fires the bridge's
 * listeners by hand, because nothing else finishes loading a page in these tests.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebSettings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.websession.WebSessionSync;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;
import com.ixvoro.pass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The bridge's page-loaded event, which Capacitor's WebView client sends its listeners at 100% progress. */
	private static void pageLoaded(TestApp app) throws Exception {
		// getWebViewListeners is not public on Bridge, so it is reached by reflection and opened
		// with setAccessible.
		var listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
		listeners.setAccessible(true);
		for (var listener : (List<WebViewListener>) listeners.invoke(app.bridge))
			listener.onPageLoaded(app.bridge.getWebView());
	}

	@Test
	public void startRegistersEveryPluginLocksTheWebViewAndSchedulesTheWorkers() throws Exception {
		var app = TestApp.start(null);
		var activity = (MainActivity) app.controller.get();
		// Each id is passed as the assertion message, so a failure names the missing plugin.
		for (var id : List.of("IxvoroSession", "IxvoroFiles", "IxvoroSms", "IxvoroPhone", "IxvoroRing", "IxvoroStore",
			"IxvoroNotify", "IxvoroWallet", "IxvoroPass", "Preferences"))
			assertNotNull(id, app.bridge.getPlugin(id));

		var web = app.bridge.getWebView();
		// Start-up loads the home URL from resources into the bridge's WebView.
		assertEquals(activity.getString(R.string.home_url), shadowOf(web).getLastLoadedUrl());
		WebSettings settings = web.getSettings();
		assertFalse(settings.getAllowFileAccess());
		assertFalse(settings.getAllowContentAccess());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
		assertEquals(100, settings.getTextZoom());
		// The activity's session manager is the same object as the static WebSessionSync.instance,
		// so the two cannot drift apart.
		assertSame(activity.sessionManager, WebSessionSync.instance);

		var work = WorkManager.getInstance(activity);
		// Both periodic jobs are queued under fixed unique names during start-up.
		assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("ixvoro-notify").get().get(0).getState());
		assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("ixvoro-store-updates").get().get(0).getState());
	}

	@Test
	public void backGoesBackInTheWebViewThenClosesTheApp() {
		var app = TestApp.start(null);
		var activity = app.controller.get();
		var web = shadowOf(app.bridge.getWebView());
		web.setCanGoBack(true);
		activity.getOnBackPressedDispatcher().onBackPressed();
		// With history, back goes back in the WebView once and the activity stays.
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web.setCanGoBack(false);
		activity.getOnBackPressedDispatcher().onBackPressed();
		// Without history, the count stays at one and the activity finishes instead.
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationTapReadsTheEventAndOpensItsUrlAfterTheNextPage() throws Exception {
		var app = TestApp.start(null);
		var activity = app.controller.get();
		var notifications = activity.getSystemService(NotificationManager.class);
		// Posted with the same tag and id the tap refers to, so its removal can be observed.
		notifications.notify("ixvoro-event", 7, new Notification.Builder(activity, "ixvoro-default")
			.setSmallIcon(R.drawable.ic_stat_ixvoro).build());
		var web = app.bridge.getWebView();
		// Loaded before the tap, so the later checks can tell whether the tap's URL replaced it.
		web.loadUrl("https://accounts.example/login");

		// The extras carry the event id as a long and the URL to open.
		var tap = new Intent(activity, MainActivity.class).putExtra("cloud.ixvoro.mobile.EVENT", 7L)
			.putExtra("cloud.ixvoro.mobile.OPEN_URL", "https://mail.acme.example/inbox/7");
		app.controller.newIntent(tap);
		// The tap cancels its own notification by tag and event id.
		assertNull(shadowOf(notifications).getNotification("ixvoro-event", 7));
		// The read job's unique name is built from the event id, here 7.
		var read = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("ixvoro-read-7").get();
		assertEquals(WorkInfo.State.ENQUEUED, read.get(0).getState());
		// Nothing is opened on the tap itself; the URL waits for a page load.
		assertEquals("https://accounts.example/login", shadowOf(web).getLastLoadedUrl());
		// The URL extra is taken off the intent when the tap is handled.
		assertFalse(tap.hasExtra("cloud.ixvoro.mobile.OPEN_URL"));

		pageLoaded(app);
		// The first page load after the tap opens the held URL.
		assertEquals("https://mail.acme.example/inbox/7", shadowOf(web).getLastLoadedUrl());
		// Loaded once: the next page load does not open it again.
		web.loadUrl("https://accounts.example/next");
		pageLoaded(app);
		assertEquals("https://accounts.example/next", shadowOf(web).getLastLoadedUrl());
	}
}
