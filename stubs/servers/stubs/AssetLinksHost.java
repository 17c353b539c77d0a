// Stand-in for a relying party's web host serving its Digital Asset Links statements (/.well-known/assetlinks.json).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, for each host a run names, the statements it grants ({@link #grant}): an Android app (package and
 * SHA-256 certificate fingerprint) with relations such as "delegate_permission/common.get_login_creds", in the
 * statement list's JSON form. A host with no statements, or any other path, answers 404.
 */
public final class AssetLinksHost {
	public static final String PATH = "/.well-known/assetlinks.json";
	private static final Map<String, List<String>> statements = new ConcurrentHashMap<>();

	private AssetLinksHost() {}

	/** The host's file now also states that this app holds these relations. */
	public static void grant(String host, String packageName, String fingerprint, String... relations) {
		StringBuilder statement = new StringBuilder("{\"relation\":[");
		for (int i = 0; i < relations.length; i++) {
			statement.append(i == 0 ? "" : ",").append('"').append(relations[i]).append('"');
		}
		statement.append("],\"target\":{\"namespace\":\"android_app\",\"package_name\":\"").append(packageName)
			.append("\",\"sha256_cert_fingerprints\":[\"").append(fingerprint).append("\"]}}");
		statements.computeIfAbsent(host, h -> new ArrayList<>()).add(statement.toString());
		StubServer.serve(host, exchange -> handle(host, exchange));
	}

	/** The host serves no statement file any more. */
	public static void clear(String host) {
		statements.remove(host);
		StubServer.serve(host, exchange -> handle(host, exchange));
	}

	private static void handle(String host, HttpExchange exchange) throws IOException {
		List<String> granted = statements.get(host);
		if (granted == null || !"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		StubServer.json(exchange, 200, "[" + String.join(",", granted) + "]");
	}
}
