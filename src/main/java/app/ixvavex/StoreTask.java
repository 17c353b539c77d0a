/*
 * Holds one store job. The identity fields are fixed, while the volatile state and progress fields
 * are written by the worker thread and the result receiver and read by listeners on other threads.
 */
package app.ixvavex;

public final class StoreTask {

    public final String packageName;
    public final String label;
    public final boolean background;

    public volatile String status = "queued";
    public volatile String message;
    public volatile long total;
    public volatile long progress;
    public volatile boolean cancelled;

    public StoreTask(String packageName, String label, long total, boolean background) {
        this.packageName = packageName;
        this.label = label;
        this.total = total;
        this.background = background;
    }
}
