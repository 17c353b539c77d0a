/*
 * Runs NotifyWorker against the test feed and checks what it posts, withdraws and stores. The
 * first run only sets the cursor. Later runs post new events unless the app is in front, withdraw
 * events the server cleared, and advance the cursor kept in shared preferences. Refused or broken
 * answers change nothing, and only a server error is retried.
 */
package cloud.ixvoro.mobile.notify;

import static cloud.ixvoro.mobile.notify.NotifyTestSupport.app;
import static cloud.ixvoro.mobile.notify.NotifyTestSupport.event;
import static cloud.ixvoro.mobile.notify.NotifyTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NotifyServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own started app and feed.
	 */
	private final TestApp page = NotifyTestSupport.device();
	private final NotifyServer server = NotifyTestSupport.feed();

	@Before
	public void notInFront() {
		// resumed is static, so a value set by an earlier test would otherwise hold back posting
		// here.
		MainActivity.resumed = false;
	}

	/** A NotifyWorker run by WorkManager (network met): its final state. */
	private WorkInfo.State sync() throws Exception {
		// Built with the worker's own constraints, which the test driver then marks as met.
		var request = new OneTimeWorkRequest.Builder(NotifyWorker.class).setConstraints(NotifyWorker.buildConstraints()).build();
		return NotifyTestSupport.run(request).getState();
	}

	private long cursor() {
		// -1 is returned only when no cursor has been stored yet.
		return app().getSharedPreferences("ixvoro_notify", 0).getLong("cursor", -1);
	}

	@Test
	public void syncsPostThenWithdrawEventsAndKeepTheCursor() throws Exception {
		server.add(event(7, "mail", "high", "https://app.acme.example/inbox/7"));
		assertEquals(WorkInfo.State.SUCCEEDED, sync());
		assertEquals("the first run only anchors", 0, shown("ixvoro-event").size());
		// The cursor is set past event 7 although nothing was shown.
		assertEquals(1, cursor());

		server.add(event(8, "mail", "high", "https://app.acme.example/inbox/8"))
			.add(event(9, "meeting", "low", "https://elsewhere.example/9"));
		sync();
		assertEquals(2, shown("ixvoro-event").size());
		// Two posted events add one summary notification for the group.
		assertEquals(1, shown("ixvoro-summary").size());
		assertEquals(3, cursor());
		Notification urgent = shown("ixvoro-event").stream().filter(n -> n.getId() == 8).findFirst().get().getNotification();
		// A high-level mail event goes to the urgent channel under the email category.
		assertEquals("ixvoro-urgent", urgent.getChannelId());
		assertEquals(Notification.CATEGORY_EMAIL, urgent.category);
		assertEquals("Event 8", urgent.extras.getString(Notification.EXTRA_TITLE));

		MainActivity.resumed = true;
		server.add(event(10, "task", "normal", null));
		sync();
		assertEquals("nothing is posted while the app is in front", 2, shown("ixvoro-event").size());
		// The cursor still advances to 4, so event 10 is never posted later.
		assertEquals(4, cursor());
		MainActivity.resumed = false;

		server.clear(8);
		sync();
		// The request sends the cursor and the ids still showing, in either order. The server's
		// cleared 8 is then withdrawn, leaving only 9.
		assertTrue(server.requests.get(server.requests.size() - 1), server.requests.get(server.requests.size() - 1).matches(".*since=4&shown=(8,9|9,8)"));
		assertEquals(1, shown("ixvoro-event").size());
		assertEquals(9, shown("ixvoro-event").get(0).getId());
	}

	@Test
	public void refusedBrokenOrFailingFeedsChangeNothing() throws Exception {
		// The first run anchors the cursor at 0 on the empty feed.
		sync();
		server.add(event(5, "mail", "normal", null));
		server.failWith = 401;
		// A 401 ends the work as succeeded, with no retry.
		assertEquals(WorkInfo.State.SUCCEEDED, sync());
		server.failWith = null;
		server.rawBody = "{\"items\": [";
		// A truncated body is also treated as finished, with no retry.
		assertEquals(WorkInfo.State.SUCCEEDED, sync());
		server.rawBody = null;
		server.failWith = 503;
		// Only a 503 leaves the work queued for a retry.
		assertEquals("a server error is retried", WorkInfo.State.ENQUEUED, sync());
		assertEquals(0, shown("ixvoro-event").size());
		// None of the failed runs posted event 5 or moved the cursor from 0.
		assertEquals(0, cursor());
	}
}
