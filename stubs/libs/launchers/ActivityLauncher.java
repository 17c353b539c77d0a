// Stands in for ActivityResultCallback under its shipped method name, which TaskRunnable kind 0 calls.
package launchers;

public interface ActivityLauncher {
    void dispatchResult(Object result);
}
