// Stands in for a carrier's MMSC (mmsc.carrier.example): it serves the MMS messages a run leaves with it, each at its own location.
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Holds messages (m-retrieve-conf PDUs) for download: GET of a message's location returns it. */
public final class Mmsc {
	public static final String HOST = "mmsc.carrier.example";
	private static final Map<String, byte[]> messages = new ConcurrentHashMap<>();
	private static final AtomicInteger next = new AtomicInteger();

	private Mmsc() {}

	/** Leaves a message at the MMSC; returns its location (the X-Mms-Content-Location of its notification). */
	public static String hold(byte[] pdu) {
		StubServer.serve(HOST, exchange -> {
			byte[] body = "GET".equals(exchange.getRequestMethod()) ? messages.get(exchange.getRequestURI().getPath()) : null;
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		String path = "/mms/" + next.incrementAndGet();
		messages.put(path, pdu);
		return "https://" + HOST + path;
	}
}
