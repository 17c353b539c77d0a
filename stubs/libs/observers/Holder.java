// Stands in for an unidentified library holder of a two-argument callback, which TaskRunnable kind 3 forwards to.
package observers;

public class Holder {
    public Object delegate;
}
