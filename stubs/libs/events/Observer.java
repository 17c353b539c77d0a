// Stands in for an unidentified library two-argument callback (code and value), which TaskRunnable kind 3 calls.
package events;

public interface Observer {
    void onChanged(int code, Object value);
}
