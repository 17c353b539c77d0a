// Stands in for datatransport's SynchronizationGuard.runCriticalSection, which DispatchRunnable kind 15 calls.
package channels;

public interface ChannelHolder {
    void enqueue(Object section);
}
