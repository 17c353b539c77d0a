// Stands in for datatransport's SynchronizationGuard (runCriticalSection), the Uploader's guard that PluginRunnable's non-zero mode reads and the WorkInitializer's guard that DispatchRunnable kind 15 runs a section under.
package datatransport;

public interface SynchronizationGuard {
    void runCriticalSection(Object section);
}
