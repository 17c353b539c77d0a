// Stand-in host for the outside HTTPS servers of stubs/servers (one TLS server on 127.0.0.1:443, routed by Host).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in host for the app's outside HTTPS servers: one server on 127.0.0.1:443 (the run's hosts file,
 * stubs/hosts, points their names here) that hands each request to the stand-in registered for its Host header.
 * One per JVM: Robolectric loads this class once per sandbox, so the server and its routes live in the system
 * properties, whose classes all sandboxes share.
 */
public final class StubServer {
	private static final String KEY = "stubs.server.routes";

	private StubServer() {}

	/** Serves requests for this host name with the handler, replacing an earlier one. */
	@SuppressWarnings("unchecked")
	public static synchronized void serve(String host, HttpHandler handler) {
		var routes = (Map<String, HttpHandler>) System.getProperties().get(KEY);
		if (routes == null) {
			routes = new ConcurrentHashMap<>();
			start(routes);
			System.getProperties().put(KEY, routes);
		}
		routes.put(host, handler);
	}

	/** Answers with this status and JSON body (none, length -1, when it is null or empty) and closes the exchange. */
	public static void json(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The request's query: each name=value pair, its value URL-decoded; a pair with no "=", or no name before it, is left out. */
	public static Map<String, String> query(HttpExchange exchange) {
		var query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void start(Map<String, HttpHandler> routes) {
		try {
			var store = KeyStore.getInstance("PKCS12");
			char[] password = "stubs-tls".toCharArray();
			try (var in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				store.load(in, password);
			}
			var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			var tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);

			var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				var thread = new Thread(r, "stub-server");
				thread.setDaemon(true);
				return thread;
			}));
			server.createContext("/", exchange -> {
				String host = exchange.getRequestHeaders().getFirst("Host");
				var handler = host == null ? null : routes.get(host.replaceFirst(":\\d+$", ""));
				if (handler == null) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				handler.handle(exchange);
			});
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}
}
