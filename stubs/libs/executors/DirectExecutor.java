// Stands in for GMS Tasks' direct executor (runs on the calling thread); GMS is not on the class path.
package executors;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
	public DirectExecutor(int kind) {}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
