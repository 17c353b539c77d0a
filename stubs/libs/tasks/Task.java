// Stands in for GMS Tasks' Task, as AutofillSession's FCM request role builds and chains it; GMS is not on the class path.
package tasks;

import java.util.concurrent.Executor;

public class Task {
	public void setException(Exception e) {}

	/**
	 * Ignores the continuation and returns this, where GMS returns a new Task.
	 */
	public Task continueWith(Executor executor, Object continuation) {
		return this;
	}

	public Task continueWithTask(Executor executor, Object continuation) {
		return this;
	}
}
