// Stands in for datatransport's SynchronizationException, which PluginRunnable's non-zero mode catches.
package datatransport;

public class SynchronizationException extends RuntimeException {
}
