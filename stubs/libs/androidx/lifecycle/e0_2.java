// Stands in for lifecycle-process's ProcessLifecycleOwner (its private counters, sent flags and registry), which DispatchRunnable kind 5 updates.
package androidx.lifecycle;

public class e0_2 {
    public int b;
    public int c;
    public boolean d;
    public boolean e;
    public u_2 g;
}
