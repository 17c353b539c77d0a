// Stand-in for www.gstatic.com's list of privileged browsers for passkeys (/gpm-passkeys-privileged-apps/apps.json).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves the browsers a run lists ({@link #serve}): for each package name, its release signing certificates'
 * SHA-256 fingerprints, in the list's JSON form ({"apps":[{"type":"android","info":{"package_name",
 * "signatures":[{"build":"release","cert_fingerprint_sha256"}]}}]}). Any other path is 404.
 */
public final class PrivilegedBrowserList {
	public static final String HOST = "www.gstatic.com";
	public static final String PATH = "/gpm-passkeys-privileged-apps/apps.json";
	private static final Map<String, List<String>> browsers = new TreeMap<>();

	private PrivilegedBrowserList() {}

	/** From now on the list holds these browsers: package name to fingerprints ("AB:CD:..."). */
	public static synchronized void serve(Map<String, List<String>> list) {
		browsers.clear();
		browsers.putAll(list);
		StubServer.serve(HOST, PrivilegedBrowserList::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		StringBuilder json = new StringBuilder("{\"apps\":[");
		synchronized (PrivilegedBrowserList.class) {
			String sep = "";
			for (Map.Entry<String, List<String>> app : browsers.entrySet()) {
				json.append(sep).append("{\"type\":\"android\",\"info\":{\"package_name\":\"").append(app.getKey())
					.append("\",\"signatures\":[");
				String sigSep = "";
				for (String fingerprint : app.getValue()) {
					json.append(sigSep).append("{\"build\":\"release\",\"cert_fingerprint_sha256\":\"")
						.append(fingerprint).append("\"}");
					sigSep = ",";
				}
				json.append("]}}");
				sep = ",";
			}
		}
		StubServer.json(exchange, 200, json.append("]}").toString());
	}
}
