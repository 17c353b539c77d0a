// Stands in for datatransport's Uploader lambda that reschedules an upload, which PluginRunnable's non-zero mode runs under the guard.
package datatransport;

public final class UploaderRescheduleLambda {
    public UploaderRescheduleLambda(Uploader uploader, TransportContext transportContext, int attemptNumber) {
    }
}
