/*
 * Holds an immutable snapshot of one web sign-in: auth and expiry times in milliseconds, session
 * id, subject, a sign-out flag and the session cookies. A signed-out record always carries an
 * empty cookie map, so it can never pass isValidAt.
 */
package app.websession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class WebSession {
    public final long authTime;
    public final Map cookies;
    public final long expiresAt;
    public final boolean signedOut;
    public final String sessionId;
    public final String subject;

    public WebSession(long authTime, String sessionId, String subject, long expiresAt, boolean signedOut, LinkedHashMap cookies) {
        this.authTime = authTime;
        this.sessionId = sessionId;
        this.subject = subject;
        this.expiresAt = expiresAt;
        this.signedOut = signedOut;
        this.cookies = (signedOut || cookies == null) ? Collections.EMPTY_MAP : Collections.unmodifiableMap(cookies);
    }

    /**
     * Ignores expiry, subject and cookies; two records match on auth time, sign-out flag and
     * session id alone.
     */
    public final boolean isSameSession(WebSession webSession) {
        return webSession != null && this.authTime == webSession.authTime && this.signedOut == webSession.signedOut && Objects.equals(this.sessionId, webSession.sessionId);
    }

    /**
     * Requires a strictly later expiry; expiresAt 1000 checked at time 1000 is already invalid.
     */
    public final boolean isValidAt(long time) {
        return !this.signedOut && this.sessionId != null && this.expiresAt > time && !this.cookies.isEmpty();
    }
}
