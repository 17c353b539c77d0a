// Stands in for datatransport's WorkInitializer (its guard), which DispatchRunnable kind 15 runs under; unrelated to credentials.PendingRequest.
package requests;

public class PendingRequest {
    public Object client;
}
