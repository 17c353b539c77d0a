/*
 * Gives the web layer a sync call that runs on a new thread, so the plugin call thread is not held
 * while handleSync waits up to 4 seconds for sync2(true). Then readCookies(false) decides the
 * result: signedIn is true only when it returns non-null. A timeout or exception in either step
 * leaves signedIn false, and the call still resolves.
 */
package cloud.ixvoro.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

import app.websession.WebSessionSync;

// Tells the web layer whether a web session is available after a bounded sync.
@CapacitorPlugin(name = "IxvoroSession")
public class SessionPlugin extends Plugin {

	static void handleSync(MainActivity activity, PluginCall call) {
		var out = new JSObject();

		try {
			WebSessionSync sessionManager = activity.sessionManager;

			// A timeout here does not cancel the sync; the cookie read below goes ahead anyway.
			sessionManager.executor.submit(() -> sessionManager.sync2(true)).get(4, TimeUnit.SECONDS);
		} catch (Exception ignored) {
		}

		var sessionManager = activity.sessionManager;
		boolean signedIn = false;

		try {
			if (sessionManager.readCookies(false) != null)
				signedIn = true;
		} catch (Exception ignored) {
		}

		out.put("signedIn", signedIn);
		call.resolve(out);
	}

	@PluginMethod
	public void sync(PluginCall call) {
		var activity = (MainActivity) getActivity();

		new Thread(() -> handleSync(activity, call), "acme-session").start();
	}
}
