/*
 * A gate each plugin method calls first. It reads the WebView's current URL on the UI thread,
 * takes its host and compares it with localhost and with the host of the home_url string resource.
 */
package trust;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.ixvoro.pass.R;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The page check of every plugin: only pages on localhost or on the home URL's host may call it. */
public final class PluginTrust {

	private PluginTrust() {}

	/** True for a trusted page; otherwise the call is rejected with FORBIDDEN and false returned. */
	public static boolean allows(Plugin plugin, PluginCall call) {
		String host = null;
		try {
			// The WebView's URL can only be read on the UI thread; a timeout or any error refuses the page.
			FutureTask<String> read = new FutureTask<>(() -> plugin.getBridge().getWebView().getUrl());
			// When called on the UI thread itself, runOnUiThread runs the task at once, so get
			// never waits on its own thread.
			plugin.getActivity().runOnUiThread(read);
			host = hostOf(read.get(2, TimeUnit.SECONDS));
		} catch (Exception ignored) {}
		// Only the host is compared, exactly, so subdomains of the home host do not match.
		if (host != null && (host.equals("localhost")
			|| host.equals(hostOf(plugin.getContext().getString(R.string.home_url)))))
			return true;
		// Because allows rejects the call itself, callers only need to return when it gives false.
		call.reject("Not available on this page", "FORBIDDEN");
		return false;
	}

	private static String hostOf(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}
}
