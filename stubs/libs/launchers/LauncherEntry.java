// Stands in for ActivityResultRegistry.CallbackAndContract (its callback), which TaskRunnable kind 0 reads.
package launchers;

import androidx.activity.result.ActivityResultCallback;

public class LauncherEntry {
    public ActivityResultCallback callback;
}
