// Stands in for SavedStateRegistry.SavedStateProvider under its shipped name, which com.getcapacitor.a_2.performSave calls.
package savedstate;

import android.os.Bundle;

public interface StateProvider {
    Bundle saveState();
}
