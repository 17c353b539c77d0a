// Stands in for an unidentified library completion callback, which app.auth.PluginTask's library kinds (2 and up) notify.
package tasks;

public interface CompletionCallback {
    void onDone();
}
