// Stands in for the androidx.fragment effect callback that DispatchRunnable's kind-3 constructor hands to its operation; no public API has it.
package androidx.fragment.app;

public class w0_2 {
}
