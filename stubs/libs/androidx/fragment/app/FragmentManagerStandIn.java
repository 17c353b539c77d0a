// Stands in for androidx.fragment's FragmentManager (its package-private back-stack change listener list), which DispatchRunnable kind 4 walks as FragmentManager's cancelBackStackTransition lambda does.
package androidx.fragment.app;

import java.util.Collection;

public class FragmentManagerStandIn {
    public Collection backStackChangeListeners;
}
