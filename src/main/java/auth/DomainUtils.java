/*
 * String helpers that turn a page's host into the domain and display name used for a saved login.
 */
package auth;

import java.util.Locale;

/** Names for logins saved from web pages. */
public final class DomainUtils {

    private DomainUtils() {}

    /** The registrable domain of a host ("login.shop.example.co.uk" gives "example.co.uk"). */
    public static String baseDomain(String host) {
        return app.auth.DomainUtils.registrableDomain(host);
    }

    /** A site's name for a label: the domain's first label, capitalized ("example.co.uk" gives "Example"). */
    public static String displayName(String domain) {
        // A domain with no dot is used whole; a leading dot gives an empty label, so ".example"
        // comes back unchanged.
        String label = domain.contains(".") ? domain.substring(0, domain.indexOf('.')) : domain;
        return label.isEmpty() ? domain : label.substring(0, 1).toUpperCase(Locale.ROOT) + label.substring(1);
    }
}
