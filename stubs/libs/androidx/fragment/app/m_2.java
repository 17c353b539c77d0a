// Stands in for an androidx.fragment SpecialEffectsController operation lambda, which DispatchRunnable kind 3 completes; no public API has it.
package androidx.fragment.app;

public class m_2 {
    public void a(Object result) {
    }
}
