// Stands in for GMS Tasks' TaskCompletionSource.setResult, which com.getcapacitor.SharedHolder.callService calls; GMS is not on the class path.
package tasks;

public class TaskSource {
    /**
     * Empty; GMS completes its task.
     */
    public void setResult(Object result) {
    }
}
