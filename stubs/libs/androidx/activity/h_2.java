// Stands in for the merged library lambda whose kind 2 is SavedStateRegistry's lifecycle observer (ON_START/ON_STOP), which com.getcapacitor.SharedHolder.attach adds; no public API has it.
package androidx.activity;

public final class h_2 {
    public h_2(int kind, Object registry) {
    }
}
