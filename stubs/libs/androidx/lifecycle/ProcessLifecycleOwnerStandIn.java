// Stands in for lifecycle-process's ProcessLifecycleOwner (its private counters, sent flags and registry), which DispatchRunnable kind 5 updates.
package androidx.lifecycle;

public class ProcessLifecycleOwnerStandIn {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
