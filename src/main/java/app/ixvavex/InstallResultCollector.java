/*
 * Records the final outcome of each awaited background task into a list shared with a waiting
 * caller, under a lock the caller also waits on; notifyAll wakes that caller after each recorded
 * outcome.
 */
package app.ixvavex;

import java.util.ArrayList;
import java.util.HashSet;

/** Collects the terminal outcomes of the background updater's direct installs. */
public final class InstallResultCollector implements InstallStatusListener {
    public final Object lock;
    public final HashSet<String> pendingPackages;
    public final ArrayList<StoreTask> results;

    public InstallResultCollector(Object lock, ArrayList<StoreTask> results,
                                  HashSet<String> pendingPackages) {
        this.lock = lock;
        this.pendingPackages = pendingPackages;
        this.results = results;
    }

    @Override
    public final void onTaskUpdated(StoreTask task) {
        // Foreground tasks and non-terminal statuses are ignored.
        if (!task.background) return;
        String status = task.status;
        if ("installed".equals(status) || "uninstalled".equals(status)
                || "cancelled".equals(status) || "failed".equals(status)) {
            synchronized (lock) {
                // remove succeeds once per awaited package, so repeated terminal updates or
                // unawaited packages add nothing.
                if (pendingPackages.remove(task.packageName)) {
                    results.add(task);
                    lock.notifyAll();
                }
            }
        }
    }
}
