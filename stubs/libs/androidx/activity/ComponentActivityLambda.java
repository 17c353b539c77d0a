// Stands in for an androidx.activity internal single-capture runnable (ComponentActivity's back-press or fully-drawn report lambda), which DispatchRunnable kind 1 runs; no public API has it.
package androidx.activity;

public final class ComponentActivityLambda {
    public static void invoke(ComponentActivityLambda target) {
    }
}
