/*
 * Callback through which store jobs report each StoreTask update to a listener.
 */
package app.ixvavex;

/** Told of every change of a store job (queued, progress, final state). */
public interface InstallStatusListener {
    void onTaskUpdated(StoreTask task);
}
