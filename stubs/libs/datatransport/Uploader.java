// Stands in for datatransport's Uploader (context, event store, work scheduler, guard, logAndUpdateState), whose upload lambda is PluginRunnable's non-zero mode; datatransport is not on the class path.
package datatransport;

import android.content.Context;

public class Uploader {
    public Context context;
    public EventStore eventStore;
    public WorkScheduler workScheduler;
    public SynchronizationGuard guard;

    public void logAndUpdateState(TransportContext transportContext, int attemptNumber) {
    }

    public interface WorkScheduler {
        void schedule(TransportContext transportContext, int attemptNumber, boolean force);
    }
}
