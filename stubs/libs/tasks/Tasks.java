// Stands in for GMS Tasks' Tasks.await; GMS is not on the class path.
package tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
	public static Object await(Task task) throws ExecutionException, InterruptedException {
		// Always throws; GMS waits for the result.
		throw new ExecutionException(new UnsupportedOperationException("GMS tasks"));
	}
}
