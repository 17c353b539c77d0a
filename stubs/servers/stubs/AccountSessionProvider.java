// Stand-in for the account app's session provider (content://com.company.account.session, method "web-session").
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the account app's single sign-on session as a run sets it ({@link #signIn}, {@link #signOut}) and answers
 * "web-session" with that session's cookies, sid and subject, or with error "sign_in_required" and the sid that
 * ended. The identity cookie is a token whose payload carries sid, sub, iat and exp, as the SSO server issues it.
 */
public final class AccountSessionProvider extends ContentProvider {
	public static final String AUTHORITY = "com.company.account.session";
	private static String sid, subject, identity, endedSid;

	/** Signs the account in for lifetimeSeconds from now; returns the new session id. */
	public static synchronized String signIn(String subject, long lifetimeSeconds) {
		long now = System.currentTimeMillis() / 1000;
		AccountSessionProvider.sid = UUID.randomUUID().toString();
		AccountSessionProvider.subject = subject;
		identity = token(sid, subject, now, now + lifetimeSeconds);
		return sid;
	}

	/** Ends the current session: later asks are answered with sign_in_required naming it. */
	public static synchronized void signOut() {
		endedSid = sid;
		sid = subject = identity = null;
	}

	/** An identity token (header.payload.signature, base64url) with these claims, times in seconds. */
	public static String token(String sid, String subject, long issuedAt, long expiresAt) {
		String payload = "{\"sid\":\"" + sid + "\",\"sub\":\"" + subject + "\",\"iat\":" + issuedAt + ",\"exp\":" + expiresAt + "}";
		// The third segment only encodes the word signature, while a real RS256 identity token
		// carries a signature over the first two segments.
		return part("{\"alg\":\"RS256\"}") + "." + part(payload) + "." + part("signature");
	}

	private static String part(String json) {
		return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		if (!"web-session".equals(method))
			throw new IllegalArgumentException(method);
		var out = new Bundle();
		if (identity == null) {
			out.putString("error", "sign_in_required");
			out.putString("ended_sid", endedSid);
			return out;
		}
		var cookies = new Bundle();
		cookies.putString("KEYCLOAK_IDENTITY", identity);
		cookies.putString("KEYCLOAK_SESSION", "company/" + subject + "/" + sid);
		out.putBundle("cookies", cookies);
		out.putString("sid", sid);
		out.putString("subject", subject);
		return out;
	}

	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues v) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
