// Stands in for the store backend (POST https://app.acme.example/api/store/updates) and the APK download host (dl.vendor.example).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * A catalogue of apps (package, title, version code, APK bytes). The download host serves each APK at
 * /apk/&lt;package&gt;.apk; the backend answers an update check with the catalogue entries for the installed packages
 * it is sent, marked as updates where the catalogue's version code is higher. A held APK sends its first half, then
 * waits until it is released.
 */
public final class StoreServer {
	public static final String BACKEND = "app.acme.example";
	public static final String DOWNLOADS = "dl.vendor.example";

	private record App(String title, long versionCode, byte[] apk) {}

	private final Map<String, App> catalogue = new ConcurrentHashMap<>();
	private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
	/** The bodies of the update checks received, in order. */
	public final List<JSONObject> checks = new CopyOnWriteArrayList<>();

	public static StoreServer start() {
		var server = new StoreServer();
		StubServer.serve(BACKEND, server::backend);
		StubServer.serve(DOWNLOADS, server::downloads);
		return server;
	}

	/** Puts an app in the catalogue; returns its download URL. */
	public String publish(String id, String title, long versionCode, byte[] apk) {
		catalogue.put(id, new App(title, versionCode, apk));
		return url(id);
	}

	public static String url(String id) {
		return "https://" + DOWNLOADS + "/apk/" + id + ".apk";
	}

	public static String sha256(byte[] data) {
		try {
			var out = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
				out.append(String.format("%02x", b));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes the download of this app stop half way until {@link #release} is called. */
	public void hold(String id) {
		held.put(id, new CountDownLatch(1));
	}

	public void release(String id) {
		var latch = held.remove(id);
		if (latch != null)
			latch.countDown();
	}

	private void downloads(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = path.startsWith("/apk/") && path.endsWith(".apk") ? path.substring(5, path.length() - 4) : "";
		App app = catalogue.get(id);
		if (app == null || !"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(200, app.apk.length);
		try (OutputStream out = exchange.getResponseBody()) {
			var latch = held.get(id);
			int half = latch == null ? 0 : app.apk.length / 2;
			out.write(app.apk, 0, half);
			out.flush();
			if (latch != null)
				latch.await();
			out.write(app.apk, half, app.apk.length - half);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException closedByClient) {
			// a cancelled download closes the connection
		}
	}

	private void backend(HttpExchange exchange) throws IOException {
		if (!"/api/store/updates".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String answer;
		int code = 200;
		try {
			var body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			checks.add(body);
			var items = new JSONArray();
			JSONArray installed = body.getJSONArray("packages");
			for (int i = 0; i < installed.length(); i++) {
				JSONObject entry = installed.getJSONObject(i);
				App app = catalogue.get(entry.getString("id"));
				if (app == null)
					continue;
				items.put(new JSONObject().put("package", entry.getString("id")).put("title", app.title)
					.put("update", app.versionCode > entry.getLong("version_code"))
					.put("method", new JSONObject().put("action", "install").put("url", url(entry.getString("id")))
						.put("sha256", sha256(app.apk)).put("size", app.apk.length).put("version_code", app.versionCode)));
			}
			answer = new JSONObject().put("items", items).toString();
		} catch (Exception badRequest) {
			code = 400;
			answer = String.valueOf(badRequest);
		}
		StubServer.json(exchange, code, answer);
	}
}
