// Stands in for datatransport's TransportContext, which PluginRunnable's non-zero mode retries an upload for.
package autofill.session;

public class j_2 {
}
