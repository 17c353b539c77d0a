// Stands in for datatransport's WorkInitializer (its guard), which DispatchRunnable kind 15 runs under.
package datatransport;

public class WorkInitializer {
    public SynchronizationGuard guard;
}
