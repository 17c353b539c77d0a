// Stands in for datatransport's SQLiteEventStore as SynchronizationGuard (runCriticalSection as i), which PluginRunnable's non-zero mode calls.
package m3;

public class h_2 implements n3.c_2 {
    public void i(Object section) {
    }
}
