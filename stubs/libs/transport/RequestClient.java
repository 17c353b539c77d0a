// Stands in for datatransport's SynchronizationGuard as DispatchRunnable kind 15 casts it.
package transport;

public interface RequestClient {
}
