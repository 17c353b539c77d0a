// Stands in for an unidentified library task record (its id), which app.auth.PluginTask's kinds from 3 up report.
package tasks;

public class TaskRecord {
    public Object id;
}
