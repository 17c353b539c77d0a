/*
 * Checks the "Mark read" path for an event notification. The action withdraws the one event,
 * updates the summary count, and queues a ReadWorker that reports the read to the feed. A separate
 * test covers which ReadWorker outcomes are retried and which inputs end without any request.
 */
package cloud.ixvoro.mobile.notify;

import static cloud.ixvoro.mobile.notify.NotifyTestSupport.app;
import static cloud.ixvoro.mobile.notify.NotifyTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import app.support.NotificationUtils;

import cloud.ixvoro.mobile.TestApp;

import feed.NotificationPayload;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NotifyServer;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
	private final TestApp page = NotifyTestSupport.device();
	private final NotifyServer server = NotifyTestSupport.feed();

	private static NotificationPayload payload(long id) {
		// An event of kind "task" at normal level, with an empty body and no URL.
		return new NotificationPayload(id, "task", "Event " + id, "", null, "normal", 0);
	}

	@Test
	public void markReadActionWithdrawsTheEventAndPostsTheRead() throws Exception {
		for (long id : new long[] { 21, 22, 23 })
			NotificationUtils.showEventNotification(app(), payload(id));
		// The summary is built from the three payloads, with no ids cleared.
		NotificationUtils.updateSummaryNotification(app(), List.of(payload(21), payload(22), payload(23)), List.of());
		var event = shown("ixvoro-event").stream().filter(n -> n.getId() == 22).findFirst().get().getNotification();
		assertEquals("Mark read", event.actions[0].title.toString());

		// Sending the action's PendingIntent is what a tap on the button does.
		event.actions[0].actionIntent.send();
		// The main looper is idled so the broadcast from the action is handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shown("ixvoro-event").size());
		assertTrue(shown("ixvoro-event").stream().noneMatch(n -> n.getId() == 22));
		var summary = shown("ixvoro-summary").get(0).getNotification();
		// The summary's count now reflects the two events still shown.
		assertEquals("2 new events", summary.extras.getCharSequence("android.summaryText").toString());

		// The read is queued under a unique name built from the event id.
		assertEquals(WorkInfo.State.SUCCEEDED, NotifyTestSupport.runUnique("ixvoro-read-22").getState());
		assertEquals(List.of(22L), server.reads);
	}

	/** A ReadWorker run by WorkManager for this event: its final state. */
	private static WorkInfo.State read(long event) throws Exception {
		// The worker reads the event id from the "event" input key.
		var request = new OneTimeWorkRequest.Builder(NotifyWorker.ReadWorker.class)
			.setInputData(new Data.Builder().putLong("event", event).build()).build();
		return NotifyTestSupport.run(request).getState();
	}

	@Test
	public void readsAreRetriedOnlyWhileTheServerMayStillTakeThem() throws Exception {
		server.failWith = 503;
		// A 503 leaves the read queued for a retry.
		assertEquals(WorkInfo.State.ENQUEUED, read(31));
		server.failWith = 404;
		// A 404 ends the read with no retry.
		assertEquals(WorkInfo.State.SUCCEEDED, read(32));
		server.failWith = null;
		int before = server.requests.size();
		// Event id 0 succeeds without contacting the server.
		assertEquals(WorkInfo.State.SUCCEEDED, read(0));
		assertEquals("no event, no request", before, server.requests.size());
		NotifyTestSupport.store(page, "ixvoro.deviceId", "not-a-device-id");
		assertEquals(WorkInfo.State.SUCCEEDED, read(33));
		// A stored device id the worker cannot use also ends it successfully, with no request.
		assertEquals("malformed credentials, no request", before, server.requests.size());
	}
}
