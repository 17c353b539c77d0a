// Stands in for GMS cloudmessaging's direct executor; GMS is not on the class path.
package cloudmessaging;

import java.util.concurrent.Executor;

public final class MessagingExecutor implements Executor {
	public static final MessagingExecutor INSTANCE = new MessagingExecutor();

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
