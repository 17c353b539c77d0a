/*
 * Classifies host names with Guava's InternetDomainName and InetAddresses: whether a name is a
 * bare public suffix, whether it is an IP literal, and which part of it is registrable. All
 * methods are static and keep no state.
 */
package app.auth;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.util.Locale;

/** Host names against the public suffix list (Guava's copy of it). */
public final class DomainUtils {

    private DomainUtils() {}

    /** Whether the name is itself a public suffix ("com", "co.uk", "github.io"), under which anyone may register. */
    public static boolean isPublicSuffix(String host) {
        return InternetDomainName.isValid(host) && InternetDomainName.from(host).isPublicSuffix();
    }

    /** An IPv4 or IPv6 literal, with or without brackets. */
    public static boolean isIpAddress(String host) {
        return InetAddresses.isUriInetAddress(host) || InetAddresses.isInetAddress(host);
    }

    /**
     * The part of the host one owner registered: the public suffix and one label more
     * ("login.shop.example.com" gives "example.com"). A host under no known suffix, or not a valid
     * name, is returned whole.
     */
    public static String registrableDomain(String host) {
        // Lowercased first, so "Login.Example.COM" and "login.example.com" give the same result,
        // and an invalid name also comes back lowercased.
        String name = host.toLowerCase(Locale.ROOT);
        if (!InternetDomainName.isValid(name)) {
            return name;
        }
        InternetDomainName domain = InternetDomainName.from(name);
        // A name that is itself a public suffix, such as "co.uk", is not under one, so it is
        // returned as it is.
        return domain.isUnderPublicSuffix() ? domain.topPrivateDomain().toString() : name;
    }
}
