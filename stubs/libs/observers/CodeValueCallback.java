// Stands in for an unidentified library two-argument callback (code and value), which TaskRunnable kind 3 calls.
package observers;

public interface CodeValueCallback {
    void onChanged(int code, Object value);
}
