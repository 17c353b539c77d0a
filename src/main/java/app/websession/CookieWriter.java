/*
 * Writes every cookie of a WebSession into the web-view cookie store, each with the same path and
 * max age. It then flushes the store so the cookies persist.
 */
package app.websession;

import android.webkit.CookieManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class CookieWriter implements Callable {
    public final long maxAgeSeconds;
    public final WebSession session;

    public CookieWriter(WebSession session, long maxAgeSeconds) {
        this.session = session;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    @Override
    public final Object call() {
        CookieManager instance = CookieManager.getInstance();
        for (Map.Entry entry : (Set<Map.Entry>) this.session.cookies.entrySet()) {
            // Only the identity cookie is marked HttpOnly. A maxAgeSeconds of 0, as for an already
            // expired session, makes the cookie expire at once.
            instance.setCookie("https://sso.company.example/realms/company/", ((String) entry.getKey()) + "=" + ((String) entry.getValue()) + "; Path=/realms/company/; Max-Age=" + this.maxAgeSeconds + "; Secure; SameSite=None" + ("KEYCLOAK_IDENTITY".equals(entry.getKey()) ? "; HttpOnly" : ""));
        }
        instance.flush();
        return null;
    }
}
