// Stands in for an unidentified library task runner (its result listener), which app.auth.PluginTask's kinds from 3 up report to.
package tasks;

public class TaskRunner {
    public Listener listener;

    public interface Listener {
        void onResult(Object id, boolean flag);
    }
}
