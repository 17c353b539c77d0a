// Stands in for androidx.savedstate's SavedStateRegistry (its private attached/restored flags, restored bundle and provider map), which com.getcapacitor.SharedHolder's saved-state role drives.
package savedstate;

public class StateRegistry {
    public boolean attached;
    public boolean restored;
    public Object restoredState;
    public Object components;
}
