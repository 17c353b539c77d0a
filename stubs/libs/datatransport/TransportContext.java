// Stands in for datatransport's TransportContext, which PluginRunnable's non-zero mode retries an upload for.
package datatransport;

public class TransportContext {
}
