// Stands in for datatransport's EventStore as PluginRunnable's non-zero mode hands it to the cleanup section.
package m3;

public class d_2 {
}
