// Stands in for androidx.fragment's SpecialEffectsController.FragmentStateManagerOperation ("$operation" of the completion listener that DispatchRunnable kind 3 is), which its kind-3 constructor takes; no public API has it.
package androidx.fragment.app;

public class FragmentStateManagerOperationStandIn {
}
