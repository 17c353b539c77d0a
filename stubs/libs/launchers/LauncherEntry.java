// Stands in for ActivityResultRegistry.CallbackAndContract (its callback), which TaskRunnable kind 0 reads.
package launchers;

public class LauncherEntry {
    public ActivityLauncher launcher;
}
