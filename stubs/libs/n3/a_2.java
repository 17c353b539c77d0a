// Stands in for datatransport's SynchronizationException, which PluginRunnable's non-zero mode catches.
package n3;

public class a_2 extends RuntimeException {
}
