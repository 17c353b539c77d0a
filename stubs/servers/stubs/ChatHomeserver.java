// Stands in for the chat homeserver of the SMS link (chat.example): the client API the link service uses, whoami and long-polled sync, for the sessions a run signs in.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Access tokens belong to users; a request with another token is refused as Matrix servers refuse it. */
public final class ChatHomeserver {
	public static final String HOST = "chat.example";
	private static final Map<String, String> users = new ConcurrentHashMap<>();
	/** The device each user last connected from. */
	public static final Map<String, String> devices = new ConcurrentHashMap<>();
	private static final AtomicLong batch = new AtomicLong();

	private ChatHomeserver() {}

	/** Signs a user in: the token is theirs from now on. */
	public static void session(String user, String token) {
		users.put(token, user);
		StubServer.serve(HOST, ChatHomeserver::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		var query = StubServer.query(exchange);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String user = auth == null || !auth.startsWith("Bearer ") ? null : users.get(auth.substring(7));
		String path = exchange.getRequestURI().getPath();
		if (auth == null) {
			StubServer.json(exchange, 401, "{\"errcode\":\"M_MISSING_TOKEN\",\"error\":\"Missing access token\"}");
		} else if (user == null) {
			StubServer.json(exchange, 401, "{\"errcode\":\"M_UNKNOWN_TOKEN\",\"error\":\"Unknown access token\"}");
		} else if (path.equals("/_matrix/client/v3/account/whoami")) {
			// The device comes from the request's device_id parameter, else empty, where a Matrix
			// server takes it from the access token's own device.
			String device = query.getOrDefault("device_id", "");
			devices.put(user, device);
			StubServer.json(exchange, 200, "{\"user_id\":\"" + user + "\",\"device_id\":\"" + device + "\"}");
		} else if (path.equals("/_matrix/client/v3/sync")) {
			// Nothing happens in the stand-in's rooms: a sync is held for its timeout (at most a second here), then answers.
			try {
				Thread.sleep(Math.min(1000, Long.parseLong(query.getOrDefault("timeout", "0"))));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			StubServer.json(exchange, 200, "{\"next_batch\":\"s" + batch.incrementAndGet() + "\",\"rooms\":{}}");
		} else {
			StubServer.json(exchange, 404, "{\"errcode\":\"M_UNRECOGNIZED\",\"error\":\"Unrecognized request\"}");
		}
	}
}
