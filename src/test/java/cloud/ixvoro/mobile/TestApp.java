/*
 * Starts MainActivity under Robolectric and stands in for the page. It posts JSON messages to a
 * MessageHandler built on the running bridge, and keeps every answer and event the bridge sends
 * back in one list. start prepares the WebView package and WorkManager before the activity is
 * built, because the bridge and the activity need them during setup. post hands out increasing
 * callbackIds. answer, events and startedForResult then read the shared list or the activity's
 * shadow, idling the main looper so queued work is delivered before each look.
 */
package cloud.ixvoro.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONObject;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (MainActivity) under Robolectric and talks to its plugins the way the page does: messages posted to a
 * {@link MessageHandler} of the running bridge, answers and events read from what it sends back.
 */
public final class TestApp {
	public final ActivityController<? extends BridgeActivity> controller;
	public final Bridge bridge;
	/** Every message the bridge sent back: answers (with callbackId) and events of kept calls. */
	public final List<JSONObject> sent = new ArrayList<>();
	private final MessageHandler handler;
	/**
	 * Per instance, so the first call of every TestApp gets callbackId "1".
	 */
	private int nextId;

	private TestApp(ActivityController<? extends BridgeActivity> controller) {
		this.controller = controller;
		this.bridge = controller.get().getBridge();
		// Capacitor delivers answers to the handler it was posted to, so this override is where
		// every result is caught.
		this.handler = new MessageHandler(bridge, bridge.getWebView(), null) {
			@Override
			public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
				try {
					// Each record has the form {callbackId, success, data} on success and
					// {callbackId, success, error} on failure, which data() and error() expect.
					var data = new JSONObject().put("callbackId", call.getCallbackId()).put("success", error == null);
					// A null result is recorded as an empty object, so data() and error() always
					// find a JSONObject.
					data.put(error == null ? "data" : "error", new JSONObject((error == null ? success : error) == null ? "{}" : (error == null ? success : error).toString()));
					// Plugins may answer off the main thread, so writes and every read of sent
					// share this lock.
					synchronized (sent) {
						sent.add(data);
					}
				} catch (Exception e) {
					// A result that cannot be turned into JSON fails the test at once instead of
					// being lost.
					throw new AssertionError(e);
				}
				// Kept-alive calls, such as listeners, are not released, so their later events
				// keep arriving under the same callbackId.
				if (!call.isKeptAlive())
					call.release(bridge);
			}
		};
	}

	/** Starts the app (MainActivity: create, start, resume) as a launcher would, with this launch intent or the launcher's. */
	public static TestApp start(Intent intent) {
		// Must precede building the activity, since Capacitor checks the WebView package while
		// loading.
		webViewInstalled();
		// WorkManager as the platform's start-up of the app process gives it (androidx.startup), run synchronously,
		// unless the test set one up for this application already.
		var application = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new application, so a WorkManager set up for an earlier
		// one is replaced. One a test already set up for this application, as NotifyTestSupport
		// does, is kept.
		if (!WorkManager.isInitialized() || WorkManagerImpl.getInstance(application).getApplicationContext() != application)
			testWorkManager();
		var controller = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
		// setup runs the activity through create, start and resume, so the bridge exists before
		// the constructor asks for it.
		controller.setup();
		return new TestApp(controller);
	}

	/** A test WorkManager for the application that runs work at once, on the thread that enqueues it. */
	public static void testWorkManager() {
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
			new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
	}

	/** The device's WebView package, which Capacitor checks before it loads the app. */
	public static void webViewInstalled() {
		// Only the package info is faked, with no WebView installed, and it is enough for
		// Capacitor's check.
		var info = new PackageInfo();
		info.packageName = "com.google.android.webview";
		info.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(info);
	}

	/** Posts a call as the page does and waits (main looper idled) for its answer: {success, data | error}. */
	public JSONObject call(String pluginId, String method, JSONObject options) {
		return answer(post(pluginId, method, options));
	}

	public JSONObject call(String pluginId, String method) {
		return call(pluginId, method, new JSONObject());
	}

	/** The data of a call's successful answer; fails with the answer when it was an error. */
	public static JSONObject data(JSONObject answer) throws org.json.JSONException {
		// Throwing with the whole answer puts the plugin's error text into the test failure.
		if (!answer.getBoolean("success"))
			throw new AssertionError(answer.toString());
		return answer.getJSONObject("data");
	}

	/** The error of a call's failed answer; fails with the answer when it succeeded. */
	public static JSONObject error(JSONObject answer) throws org.json.JSONException {
		if (answer.getBoolean("success"))
			throw new AssertionError(answer.toString());
		return answer.getJSONObject("error");
	}

	/** A JSONObject of these keys and values: key, value, key, value, ... */
	public static JSONObject json(Object... keyValues) throws org.json.JSONException {
		var json = new JSONObject();
		// Keys sit at even positions and must be Strings. An odd count fails on keyValues[i + 1]
		// with an index error.
		for (int i = 0; i < keyValues.length; i += 2)
			json.put((String) keyValues[i], keyValues[i + 1]);
		return json;
	}

	/** Listens to a plugin event as the page's addListener does; the events arrive in {@link #events}. */
	public String listen(String pluginId, String event) {
		try {
			// The page's addListener is an ordinary call, and its callbackId becomes the id the
			// events arrive under.
			return post(pluginId, "addListener", new JSONObject().put("eventName", event));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The data of each event sent to the listener that {@link #listen} returned. */
	public List<JSONObject> events(String listenerId) {
		// Events posted to the main looper are delivered before the list is scanned.
		shadowOf(Looper.getMainLooper()).idle();
		var events = new ArrayList<JSONObject>();
		synchronized (sent) {
			// Answers and events share sent, and only records carrying this id are taken, in
			// arrival order.
			for (var message : sent)
				if (listenerId.equals(message.optString("callbackId")))
					events.add(message.optJSONObject("data"));
		}
		return events;
	}

	/** Posts a call as the page does, without waiting for its answer (see {@link #answer}); its callbackId. */
	public String post(String pluginId, String method, JSONObject options) {
		try {
			// Ids are numeric strings counting up from 1, and the same id later matches the
			// answer.
			String callbackId = String.valueOf(++nextId);
			handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
				.put("methodName", method).put("options", options).toString());
			return callbackId;
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits (main looper idled) for the answer to the call posted with this callbackId: {success, data | error}. */
	public JSONObject answer(String callbackId) {
		// A one-element array lets the lambda hand back the answer it found.
		var answer = new JSONObject[1];
		await(() -> {
			synchronized (sent) {
				for (var message : sent)
					if (callbackId.equals(message.optString("callbackId"))) {
						answer[0] = message;
						return true;
					}
			}
			return false;
		});
		return answer[0];
	}

	/** The screen the app started for a result, once it did (waiting as {@link #await} does); answer it with receiveResult. */
	public Intent startedForResult() {
		var activity = shadowOf(controller.get());
		await(() -> activity.peekNextStartedActivityForResult() != null);
		// await has already seen a result-started intent, so this second peek returns the same
		// one.
		return activity.peekNextStartedActivityForResult().intent;
	}

	/** A condition {@link #await} waits for; it may throw. */
	public interface Check {
		boolean met() throws Exception;
	}

	/** Waits until the check is met: the main looper idled before each check, 10 ms between checks; fails after 20 s. */
	public static void await(Check check) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		try {
			// The main looper is idled once before the first check, so work that is already queued
			// counts.
			shadowOf(Looper.getMainLooper()).idle();
			while (!check.met()) {
				// The deadline is checked only after a failed check, so a check met on the last
				// try still passes.
				if (System.nanoTime() > end)
					throw new AssertionError("still not met after 20 s");
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
