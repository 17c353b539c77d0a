// Stands in for datatransport's SQLiteEventStore as the Uploader's SynchronizationGuard, whose runCriticalSection PluginRunnable's non-zero mode calls.
package datatransport;

public class SQLiteEventStore implements SynchronizationGuard {
    public void runCriticalSection(Object section) {
    }
}
