// Stands in for the app backend's mail one-time-code look-up (home_url /api/mail/codes): finds the codes in the mail it is given.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mailbox of the signed-in user (the one whose session cookie it was given): GET /api/mail/codes?sender=DOMAIN
 * answers {"codes":[{"code","subject"}]} for the mail of the last 15 minutes from that domain, a subdomain or a parent,
 * newest first, the code being the first run of 4 to 8 digits in the subject, else in the body. 401 without the
 * session cookie.
 */
public final class MailCodes implements HttpHandler {
	private static final Pattern CODE = Pattern.compile("(?<![0-9])[0-9]{4,8}(?![0-9])");
	private final String sessionCookie;
	private final List<String[]> mail = new ArrayList<>();

	private MailCodes(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}

	/** Serves the look-up for this host, for the session whose cookie ("name=value") is given. */
	public static MailCodes serve(String host, String sessionCookie) {
		var codes = new MailCodes(sessionCookie);
		StubServer.serve(host, codes);
		return codes;
	}

	/** A mail arrives now. */
	public synchronized void deliver(String from, String subject, String body) {
		mail.add(new String[] {from, subject, body, String.valueOf(System.currentTimeMillis())});
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			var cookies = exchange.getRequestHeaders().getFirst("Cookie");
			if (!exchange.getRequestURI().getPath().equals("/api/mail/codes")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			if (cookies == null || !List.of(cookies.split(";\\s*")).contains(sessionCookie)) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String sender = StubServer.query(exchange).get("sender");
			if (sender != null)
				sender = sender.toLowerCase(Locale.ROOT);
			var json = new StringBuilder("{\"codes\":[");
			synchronized (this) {
				for (int i = mail.size() - 1; i >= 0 && sender != null; i--) {
					var m = mail.get(i);
					var domain = m[0].substring(m[0].indexOf('@') + 1).toLowerCase(Locale.ROOT);
					if (System.currentTimeMillis() - Long.parseLong(m[3]) > 15 * 60_000L
						|| !(domain.equals(sender) || domain.endsWith("." + sender) || sender.endsWith("." + domain)))
						continue;
					Matcher code = CODE.matcher(m[1]);
					if (!code.find() && !(code = CODE.matcher(m[2])).find())
						continue;
					if (json.charAt(json.length() - 1) == '}')
						json.append(',');
					json.append("{\"code\":\"").append(code.group()).append("\",\"subject\":\"")
						.append(m[1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
				}
			}
			StubServer.json(exchange, 200, json.append("]}").toString());
		}
	}
}
