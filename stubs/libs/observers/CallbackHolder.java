// Stands in for an unidentified library holder of a two-argument callback (observers.CodeValueCallback), which TaskRunnable kind 3 forwards to.
package observers;

public class CallbackHolder {
    public Object delegate;
}
