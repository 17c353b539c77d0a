// Stands in for GMS Tasks' Task, as the listener queue in com.getcapacitor.a_2 passes it on; GMS is not on the class path.
package tasks;

public interface PendingTask {
}
