// Stands in for Lifecycle.State under its shipped name, as com.getcapacitor.SharedHolder's saved-state role compares the registry stand-in's (u_2) state.
package androidx.lifecycle;

public enum n_2 {
    INITIALIZED,
    STARTED
}
