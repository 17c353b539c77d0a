/*
 * Runs a Callable and settles a CompletableFuture with its outcome, so a thread waiting on the
 * future gets the result of work done wherever this runnable is posted. Any kind other than 10
 * returns without touching the future.
 */
package androidx.activity;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Runnables chosen by kind. Kind 10 is posted to the main thread by WebSessionSync: it runs the
 * callable there and completes the future with its result, or with what it threw.
 */
public final class CallableRunnable implements Runnable {
    public final int kind;
    public final CompletableFuture future;
    public final Callable callable;

    public CallableRunnable(int kind, CompletableFuture future, Callable callable) {
        this.kind = kind;
        this.future = future;
        this.callable = callable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 10:
                try {
                    this.future.complete(this.callable.call());
                } catch (Exception e) {
                    // A checked or runtime exception becomes the future's failure, so a waiter's
                    // get() throws ExecutionException wrapping it instead of waiting forever.
                    this.future.completeExceptionally(e);
                }
                return;
        }
    }
}
