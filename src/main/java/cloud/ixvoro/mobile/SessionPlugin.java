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

	/**
	 * This blocks up to 4 seconds on the sync and ignores a timeout or failure. The call is always
	 * resolved, with signedIn false unless readCookies(false) returns non-null.
	 */
	static void handleSync(PluginCall call) {
		var out = new JSObject();

		try {
			// The activity's sync, which MainActivity publishes for the provider too.
			WebSessionSync sessionManager = WebSessionSync.instance;

			sessionManager.executor.submit(() -> sessionManager.sync2(true)).get(4, TimeUnit.SECONDS);
		} catch (Exception ignored) {
		}

		var sessionManager = WebSessionSync.instance;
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
		// It runs on its own thread because handleSync can block for 4 seconds.
		new Thread(() -> handleSync(call), "acme-session").start();
	}
}
