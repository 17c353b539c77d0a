// Stands in for GMS Tasks' internal completion listener (the queue in com.getcapacitor.SharedHolder runs it); no public API has it.
package tasks;

public interface TaskListener {
	void onComplete(PendingTask task);
}
