// Stands in for androidx.fragment's FragmentManager (its private listener list), which DispatchRunnable kind 4 walks.
package androidx.fragment.app;

import java.util.Collection;

public class l0_2 {
    public Collection n;
}
