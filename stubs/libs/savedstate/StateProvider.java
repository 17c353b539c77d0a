// Stands in for SavedStateRegistry.SavedStateProvider under its shipped name, which com.getcapacitor.SharedHolder.performSave calls.
package savedstate;

import android.os.Bundle;

public interface StateProvider {
    Bundle saveState();
}
