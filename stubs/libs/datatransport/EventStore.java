// Stands in for datatransport's EventStore as PluginRunnable's non-zero mode hands it to the cleanup section.
package datatransport;

public class EventStore {
}
