// Stands in for datatransport's SynchronizationGuard, the Uploader's guard that PluginRunnable's non-zero mode reads.
package n3;

public interface c_2 {
}
