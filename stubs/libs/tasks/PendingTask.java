// Stands in for GMS Tasks' Task, as the listener queue in com.getcapacitor.SharedHolder passes it on; GMS is not on the class path.
package tasks;

public interface PendingTask {
}
