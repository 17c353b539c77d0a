// Stands in for play-services-base's Preconditions.checkNotNull (message first), which com.getcapacitor.SharedHolder.callService calls; GMS is not on the class path.
package gmsutil;

public final class Checks {
    public static void checkNotNull(String message, Object value) {
    }
}
