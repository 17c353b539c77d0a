// Stands in for the ring homeserver (https://homeserver.example): its ring sync for registered users and keys, and rings to hand out.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /_ring/v1/sync?user=&device=&since=&timeout= with "Authorization: Bearer <key>": 401 {error} unless the key is
 * the user's and a device is named; otherwise {next, rings} with the user's rings after position "since" (none, only
 * the position, when no "since" is given), held open up to "timeout" ms while there are none.
 */
public final class RingHomeserver implements HttpHandler {
	public static final String HOST = "homeserver.example";

	private final Map<String, String> keys = new HashMap<>();
	private final Map<String, List<JSONObject>> rings = new HashMap<>();
	/** Devices that synced, by user. */
	public final Map<String, String> devices = new HashMap<>();

	public static RingHomeserver start() {
		var server = new RingHomeserver();
		StubServer.serve(HOST, server);
		return server;
	}

	public synchronized void account(String user, String key) {
		keys.put(user, key);
	}

	/** Rings the user from the caller: the next sync hands it out. */
	public synchronized void ring(String user, String from, String name) throws Exception {
		var list = rings.computeIfAbsent(user, u -> new ArrayList<>());
		list.add(new JSONObject().put("id", "r" + list.size()).put("from", from).put("name", name));
		notifyAll();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			var query = StubServer.query(exchange);
			String user = query.get("user");
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			JSONObject answer;
			int status = 200;
			synchronized (this) {
				if (!exchange.getRequestURI().getPath().equals("/_ring/v1/sync")) {
					status = 404;
					answer = new JSONObject().put("error", "Not found");
				} else if (user == null || auth == null || !auth.equals("Bearer " + keys.get(user)) || query.get("device") == null
					|| query.get("device").isEmpty()) {
					status = 401;
					answer = new JSONObject().put("error", "Unknown user or key");
				} else {
					devices.put(user, query.get("device"));
					var list = rings.computeIfAbsent(user, u -> new ArrayList<>());
					int since = query.containsKey("since") ? Integer.parseInt(query.get("since")) : list.size();
					long end = System.currentTimeMillis() + Long.parseLong(query.getOrDefault("timeout", "0"));
					while (query.containsKey("since") && list.size() <= since && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
					answer = new JSONObject().put("next", String.valueOf(list.size())).put("rings", new JSONArray(list.subList(Math.min(since, list.size()), list.size())));
				}
			}
			StubServer.json(exchange, status, answer.toString());
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}
}
