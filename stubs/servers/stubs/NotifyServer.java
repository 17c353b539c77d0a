// Stand-in for the notification backend at R.string.notify_url (https://notify.acme.example): the device feed and its reads.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each registered device's feed: GET /api/devices/<id>/notifications[?since=<cursor>&shown=<ids>] answers the
 * events added after the cursor (at most pageSize, "more" when others follow), the new cursor, and which of the shown
 * ids are read or withdrawn; POST /api/devices/<id>/notifications/<event>/read marks an event read. Both need
 * "Authorization: Device <key>" with the device's key (else 401); unknown devices get 404. Every request is recorded.
 */
public final class NotifyServer {
	public static final String HOST = "notify.acme.example";
	private static final Pattern FEED = Pattern.compile("/api/devices/([^/]+)/notifications");
	private static final Pattern READ = Pattern.compile("/api/devices/([^/]+)/notifications/(\\d+)/read");

	private final Map<String, String> keys = new LinkedHashMap<>();
	private final List<JSONObject> events = new ArrayList<>();
	private final Set<Long> cleared = new LinkedHashSet<>();
	/** "METHOD path?query" of every request, in order. */
	public final List<String> requests = new ArrayList<>();
	/** Events marked read through the POST, in order. */
	public final List<Long> reads = new ArrayList<>();
	public int pageSize = 50;
	/** When set, every request is answered with this status and no body. */
	public Integer failWith;
	/** When set, feed requests get this body as it is. */
	public String rawBody;

	/** Starts serving HOST with a fresh stand-in. */
	public static NotifyServer start() {
		var server = new NotifyServer();
		StubServer.serve(HOST, server::handle);
		return server;
	}

	public synchronized NotifyServer device(String id, String key) {
		keys.put(id, key);
		return this;
	}

	/** Adds an event (id, kind, title, body, url, level, at); its position is its cursor. */
	public synchronized NotifyServer add(JSONObject event) {
		events.add(event);
		return this;
	}

	/** Withdraws an event, as when it is read on another device. */
	public synchronized void clear(long id) {
		cleared.add(id);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		if (failWith != null) {
			StubServer.json(exchange, failWith, null);
			return;
		}
		Matcher feed = FEED.matcher(path);
		Matcher read = READ.matcher(path);
		String device = feed.matches() ? feed.group(1) : read.matches() ? read.group(1) : null;
		if (device == null || !keys.containsKey(device)) {
			StubServer.json(exchange, 404, null);
			return;
		}
		if (!("Device " + keys.get(device)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.json(exchange, 401, null);
			return;
		}
		if (read.matches() && "POST".equals(exchange.getRequestMethod())) {
			long id = Long.parseLong(read.group(2));
			reads.add(id);
			cleared.add(id);
			StubServer.json(exchange, 204, null);
			return;
		}
		if (!feed.matches() || !"GET".equals(exchange.getRequestMethod())) {
			StubServer.json(exchange, 405, null);
			return;
		}
		if (rawBody != null) {
			StubServer.json(exchange, 200, rawBody);
			return;
		}
		Map<String, String> params = StubServer.query(exchange);
		int since = params.containsKey("since") ? Integer.parseInt(params.get("since")) : 0;
		var items = new JSONArray();
		int next = since;
		while (next < events.size() && items.length() < pageSize) {
			JSONObject event = events.get(next++);
			if (!cleared.contains(event.optLong("id")))
				items.put(event);
		}
		var gone = new JSONArray();
		for (String shown : params.getOrDefault("shown", "").split(","))
			if (!shown.isEmpty() && cleared.contains(Long.parseLong(shown)))
				gone.put(Long.parseLong(shown));
		try {
			StubServer.json(exchange, 200, new JSONObject().put("items", items).put("cleared", gone).put("cursor", next)
				.put("more", next < events.size()).toString());
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}
}
