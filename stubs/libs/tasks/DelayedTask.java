// Stands in for androidx.core's ActivityRecreator posted lambdas (kinds 22 and 23), which DispatchRunnable kind 19 posts.
package tasks;

public final class DelayedTask implements Runnable {
    public DelayedTask(int kind, Object first, Object second, boolean flag) {
    }

    public void run() {
    }
}
