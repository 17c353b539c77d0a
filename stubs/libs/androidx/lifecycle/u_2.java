// Stands in for androidx.lifecycle's LifecycleRegistry under its shipped name (state c, addObserver a, handleLifecycleEvent d), as com.getcapacitor.SharedHolder's saved-state role and DispatchRunnable kind 5 use it.
package androidx.lifecycle;

public class u_2 extends Lifecycle {
    public n_2 c;

    public void a(Object observer) {
    }

    public void d(m_2 event) {
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
    }

    @Override
    public Lifecycle.State getCurrentState() {
        return Lifecycle.State.INITIALIZED;
    }
}
