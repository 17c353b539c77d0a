// Stands in for the merged library lambda whose kind 2 is SavedStateRegistry's lifecycle observer (ON_START/ON_STOP), which com.getcapacitor.SharedHolder.attach adds; no public API has it.
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class MergedLifecycleObserver implements LifecycleEventObserver {
    public MergedLifecycleObserver(int kind, Object registry) {
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
    }
}
