// Stands in for androidx.fragment's SpecialEffectsController, the "this$0" of the completion listener that its enqueue adds to an operation and that DispatchRunnable kind 3 is (onOperationComplete: the listener's body); no public API has it.
package androidx.fragment.app;

public class SpecialEffectsControllerStandIn {
    public void onOperationComplete(Object operation) {
    }
}
