/*
 * Shared setup for the notify tests. device() starts the app with the notification permission and
 * a synchronous test WorkManager, then stores the device id and pull key through the Preferences
 * plugin as the page would. feed() starts a test feed server that serves that device. The run
 * helpers drive queued WorkManager requests to completion, and shown lists the active
 * notifications by tag.
 */
package cloud.ixvoro.mobile.notify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import cloud.ixvoro.mobile.TestApp;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.NotifyServer;

/** The device as the notify jobs find it: the app running, credentials stored by the page, the stand-in feed. */
final class NotifyTestSupport {
	/**
	 * Stored in upper case, while feed() registers it in lower case.
	 */
	static final String DEVICE = "0F8FAD5B-D9CB-469F-A165-70867728950E";
	static final String KEY = "pull_key_0123456789abcdefghijklmnopqrstuv";

	private NotifyTestSupport() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app started with notifications allowed and WorkManager running work at once; the page stored the credentials. */
	static TestApp device() {
		// Granted before start, so the app sees the permission from its first call on.
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Set up before TestApp.start, which keeps a WorkManager that already belongs to this
		// application.
		TestApp.testWorkManager();
		var page = TestApp.start(null);
		store(page, "ixvoro.deviceId", DEVICE);
		store(page, "ixvoro.pullKey", KEY);
		return page;
	}

	/** Stores a value as the page does, with Preferences.set through the bridge. */
	static void store(TestApp page, String key, String value) {
		// The JSON built from the map carries the key and value that Preferences.set reads.
		var answer = page.call("Preferences", "set", new JSONObject(Map.of("key", key, "value", value)));
		if (!answer.optBoolean("success"))
			throw new AssertionError(answer.toString());
	}

	/** The stand-in feed, serving the device an empty feed. */
	static NotifyServer feed() {
		// The server answers only this lower-cased id together with KEY.
		return NotifyServer.start().device(DEVICE.toLowerCase(), KEY);
	}

	/**
	 * Builds one feed item; the title "Event <id>" is what the worker tests look for.
	 */
	static JSONObject event(long id, String kind, String level, String url) throws Exception {
		return new JSONObject().put("id", id).put("kind", kind).put("title", "Event " + id).put("body", "Body " + id)
			.put("url", url).put("level", level).put("at", "2026-03-01T10:00:00+01:00");
	}

	/** Runs the work queued under this unique name with its constraints met; its final state. */
	static WorkInfo runUnique(String name) throws Exception {
		var infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
		// The last entry is the newest request queued under the name.
		return runQueued(infos.get(infos.size() - 1).getId());
	}

	/** Enqueues this work and runs it with its constraints met; its final state. */
	static WorkInfo run(OneTimeWorkRequest request) throws Exception {
		// Waiting for the enqueue to finish means the test driver can find the id.
		WorkManager.getInstance(app()).enqueue(request).getResult().get();
		return runQueued(request.getId());
	}

	private static WorkInfo runQueued(UUID id) throws Exception {
		// Meeting the constraints lets the synchronous executor run the work on this thread, so
		// the state read next is final.
		WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(id);
		return WorkManager.getInstance(app()).getWorkInfoById(id).get();
	}

	static List<StatusBarNotification> shown(String tag) {
		var list = new ArrayList<StatusBarNotification>();
		// Only notifications with this exact tag are kept; untagged ones are skipped.
		for (var sbn : app().getSystemService(NotificationManager.class).getActiveNotifications())
			if (tag.equals(sbn.getTag()))
				list.add(sbn);
		return list;
	}
}
