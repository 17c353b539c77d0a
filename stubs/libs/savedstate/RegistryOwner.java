// Stands in for SavedStateRegistryOwner as com.getcapacitor.SharedHolder's saved-state role sees it, with getLifecycle() giving the LifecycleRegistry stand-in (androidx.lifecycle.u_2).
package savedstate;

import androidx.savedstate.SavedStateRegistryOwner;

public interface RegistryOwner extends SavedStateRegistryOwner {
    androidx.lifecycle.u_2 getLifecycle();
}
