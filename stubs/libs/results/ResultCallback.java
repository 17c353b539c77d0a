// Stands in for an unidentified library callback that DispatchRunnable kind 18 invokes with null.
package results;

public interface ResultCallback {
    void deliver(Object result);
}
